/*
 * Fills Google Play prices and currency codes into game items that came from the server. compose
 * takes the subscription and in-app item lists and sets up the billing helper if that has not yet
 * succeeded. It then queries SKU details for the item ids and writes each matching price into that
 * item's purchase in place. The composing flag allows one run at a time, and setupDone remembers a
 * successful setup so later runs go straight to the query. Every run ends in deliverResult, which
 * calls ComposeListener and then clears composing. destroy disposes of the helper once it is
 * finished.
 */
package com.syvitia.sdk.payment.google.composing;

import android.content.Context;
import android.util.Log;

import com.android.trivialdrives.util.IabHelper;
import com.android.trivialdrives.util.IabResult;
import com.android.trivialdrives.util.SkuDetails;
import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IabHelperFactory;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.google.IabErrorMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 组装Payment items
 * | GooglePlay的支付跟渠道的后台资料做匹配。
 * | 取出渠道后台的GooglePlay物品ID。IGGGameItem.id
 * | 查询物品详情。物品价格、币别。Skudetail
 */
public class IGGPaymentItemsComposer {
    private static final String TAG = "IGGPaymentItemsComposer";

    /**
     * Context and payment type are kept only to build the billing helper through IabHelperFactory
     * when setup is first needed.
     */
    private Context context;
    private IGGSDKConstant.PaymentType paymentType;

    /**
     * IabHelper
     */
    private IabHelper iabHelper = null;
    /**
     * 为初始化成功 设置标志
     */
    private AtomicBoolean setupDone = new AtomicBoolean(false);
    /**
     * 是否正在处理商品
     */
    private AtomicBoolean composing = new AtomicBoolean(false);
    /**
     * IAB 结果转化
     */
    private IabErrorMapper resultConverter = new IabErrorMapper();

    /**
     * Only stores the inputs; no billing helper exists until the first compose call that needs
     * setup.
     */
    public IGGPaymentItemsComposer(Context context, IGGSDKConstant.PaymentType paymentType) {
        this.context = context;
        this.paymentType = paymentType;
    }

    /**
     * 组装处理
     * @param subItems payment subs
     * @param inAppItems payment items
     * @param listener ComposeListener
     */
    public void compose(ArrayList<IGGGameItem> subItems, ArrayList<IGGGameItem> inAppItems, ComposeListener listener) {
        // 之前未在处理
        if (composing.compareAndSet(false, true)) {
            // 如果已经init完成查询商品详情
            if (setupDone.get()) {
                // 查询商品详情
                querySkuDetails(subItems, inAppItems, listener);
            } else {
                // 初始化 并完成后查询商品详情
                initAndCompose(subItems, inAppItems, listener);
            }
        }
    }

    /**
     * 初始化 并完成后查询商品详情
     * @param subItems payment subs
     * @param inAppItems payment items
     * @param listener ComposeListener
     */
    private void initAndCompose(final ArrayList<IGGGameItem> subItems, final ArrayList<IGGGameItem> inAppItems,
                                final ComposeListener listener) {

        // IAB辅助
        iabHelper = IabHelperFactory.create(context, paymentType);
        // 初始化
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // Runs after the asynchronous setup started by startSetup finishes, with either
            // outcome.
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A null result also counts as failure. setupDone stays false, so the next compose
                // call builds a new helper and tries setup again. The failure still goes through
                // deliverResult, which releases the composing flag.
                if(result == null || !result.isSuccess()){
                    Log.i(TAG, "init IabHelper fail and retry for next request. ");
                    deliverResult(listener, resultConverter.convert(result), subItems, inAppItems);
                } else {
                    // Set before the query so that every later compose call skips setup and reuses
                    // this helper.
                    setupDone.set(true);
                    querySkuDetails(subItems, inAppItems, listener);
                }
            }
        });
    }

    /**
     * 查询商品详情
     * @param subItems payment subs
     * @param inAppItems payment items
     * @param listener ComposeListener
     */
    private void querySkuDetails(final ArrayList<IGGGameItem> subItems, final ArrayList<IGGGameItem> inAppItems,
                                                   final ComposeListener listener) {
        // 商品的ID List
        final ArrayList<String> subSkus = new ArrayList<String>();
        // Ids are sent as strings, so item id 1001 becomes "1001". applySkuDetails uses the same
        // String.valueOf conversion when it matches results.
        final ArrayList<String> inAppSkus = new ArrayList<String>();

        // A null list adds no ids, but the listener still receives the original list, null
        // included.
        if (subItems != null) {
            for(int i = 0; i < subItems.size(); i++){
                IGGGameItem item = subItems.get(i);
                Log.i(TAG, "Sub item ID:" + item.getId());
                subSkus.add(String.valueOf(item.getId()));
            }
        }

        if (inAppItems != null) {
            for(int i = 0; i < inAppItems.size(); i++){
                IGGGameItem item = inAppItems.get(i);
                Log.i(TAG, "InApp item ID:" + item.getId());
                inAppSkus.add(String.valueOf(item.getId()));
            }
        }

        // 物品详情查询开始
        iabHelper.getSkuDetails(inAppSkus, subSkus, new IabHelper.QuerySkuDetailsFinishedListener() {
            // One query carries both id lists, in-app ids first and subscription ids second, and
            // this callback gets the details for both.
            @Override
            public void onQuerySkuDetailsFinished(IabResult result, List<SkuDetails> skuDetails) {
                // Only a null list counts as failure, whatever result says. An empty list is a
                // success that leaves every price unset.
                if (skuDetails == null) {
                    deliverResult(listener, resultConverter.convert(result), subItems, inAppItems);
                } else {
                    // 正常返回结果。合并处理
                    // 取出商品列表
                    for (SkuDetails sku : skuDetails) {
                        Log.i(TAG, "SkuDetails ID： " + sku.getSku());
                        Log.i(TAG, "SkuDetails Price： " + sku.getPrice());
                        Log.i(TAG, "SkuDetails Price： " + sku.toString());

                        // Game内道具
                        applySkuDetails(sku, inAppItems);
                        // Each returned SKU is checked against both lists, so an id that appears
                        // in both gets the price in each.
                        applySkuDetails(sku, subItems);
                    }

                    // Items with no matching SKU keep whatever price their purchase already held.
                    // The listener receives the same list objects that were passed in, now
                    // updated.
                    deliverResult(listener, IGGException.noneException(), subItems, inAppItems);
                }
            }
        });
    }

    /**
     * 商品详情 合并Payment item list
     * @param sku sku
     * @param items payment items
     */
    private void applySkuDetails(SkuDetails sku, ArrayList<IGGGameItem> items) {
        // Scans every item for each SKU, so one merge makes item count times SKU count
        // comparisons.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                IGGGameItem item = items.get(i);
                // With item id 1001 and SKU "1001", String.valueOf(1001) equals "1001", so that
                // item's purchase gets the price and currency code. Every other item only logs the
                // mismatch below.
                if (String.valueOf(item.getId()).equals(sku.getSku())) {
                    item.getPurchase().setGooglePlayCurrencyPrice(sku.getPrice());
                    item.getPurchase().setGooglePlayPriceCurrencyCode(sku.getmCurrencyCode());
                } else {
                    Log.i(TAG, "item id:"+item.getId()+" ?== Sku:"+sku.getSku());
                }
            }
        }
    }

    /**
     * 处理结果
     * @param listener ComposeListener
     * @param error Error
     * @param subItems payment subs
     * @param inAppItems payment items
     */
    private void deliverResult(ComposeListener listener, IGGException error,
                                            List<IGGGameItem> subItems, List<IGGGameItem> inAppItems) {
        // The listener runs before composing is cleared, so a compose call made from inside
        // onComposeFinished is ignored.
        listener.onComposeFinished(error, subItems, inAppItems);
        // 处理商品处理完成
        composing.compareAndSet(true, false);
    }

    /**
     * Does nothing if no compose call has created a helper yet.
     */
    public void destroy() {
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
        }
    }

    /**
     * 组装Payment items listener
     */
    public interface ComposeListener {
        /**
         * 组装结束
         * @param error Error
         * @param subItems payment subs
         * @param inAppItems payment items
         */
        void onComposeFinished(IGGException error, List<IGGGameItem> subItems, List<IGGGameItem> inAppItems);

    }
}
