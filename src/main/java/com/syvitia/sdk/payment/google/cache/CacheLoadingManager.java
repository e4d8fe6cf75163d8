/*
 * Keeps one shared pair of item lists, in-app and subscription, that one part of the program fills
 * through the setters and others read through the getters. getInstance creates the single instance
 * lazily. The setters ignore null or empty input, and getAllItems merges both lists into a fresh
 * list.
 */
package com.syvitia.sdk.payment.google.cache;

import android.util.Log;

import com.syvitia.sdk.payment.bean.IGGGameItem;

import java.util.ArrayList;
import java.util.List;

public class CacheLoadingManager {

    private static final String TAG="CacheLoadingManager";

    private List<IGGGameItem> inAppItems;

    private List<IGGGameItem> subsItems;

    private static CacheLoadingManager instance;

    private CacheLoadingManager(){}

    /**
     * The synchronized keyword makes the lazy creation happen once, even when several threads call
     * this first at the same time.
     */
    public static synchronized CacheLoadingManager getInstance(){
        if(instance == null){
            instance = new CacheLoadingManager();
        }
        return instance;
    }

    /**
     * Returns the stored list itself, or null until a non-empty list has been set; the log line is
     * only a warning, and the value is still returned.
     */
    public List<IGGGameItem> getInAppItems() {
        if(inAppItems == null || inAppItems.size() == 0){
            Log.i(TAG, "load gameInAppItems warning:list of item is null");
        }
        return inAppItems;
    }

    public List<IGGGameItem> getSubsItems() {
        if(subsItems == null || subsItems.size() == 0){
            Log.i(TAG, "load gameSubsItems warning:list of item is null");
        }
        return subsItems;
    }

    /**
     * Builds a new list on each call, never null, with subscriptions first; for example, 2
     * subscription items and 3 in-app items give 5 entries, with the subscriptions at indices 0
     * and 1.
     */
    public List<IGGGameItem> getAllItems(){
        List<IGGGameItem> all = new ArrayList<IGGGameItem>();
        if(subsItems != null && subsItems.size() > 0){
            all.addAll(subsItems);
        }
        if(inAppItems != null && inAppItems.size() > 0){
            all.addAll(inAppItems);
        }
        return all;
    }

    /**
     * Null or empty input is dropped, so the last non-empty list stays cached and these setters
     * can never clear it.
     */
    public void setInAppItems(List<IGGGameItem> gameInAppItems) {
        if(gameInAppItems == null  || gameInAppItems.size() == 0){
            Log.i(TAG, "save gameInAppItems warning:list of item is null");
            return;
        }
        this.inAppItems = gameInAppItems;
    }

    public void setSubsItems(List<IGGGameItem> gameSubsItems) {
        if(gameSubsItems == null || gameSubsItems.size() == 0){
            Log.i(TAG, "save gameSubsItems warning:list of item is null");
            return;
        }
        this.subsItems = gameSubsItems;
    }
}
