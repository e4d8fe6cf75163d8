/*
 * Loads the purchasable items for a region in two stages. First it fetches the card list from the
 * server through IGGPaymentCardsLoader. When Google Play prices are enabled and there are items,
 * it then adds prices through IGGPaymentItemsComposer and finally hands one merged list to the
 * caller's listener. A failure in either stage goes to scheduleRetry, which reruns startLoading on
 * a timer. loadedResult survives a retry, so a retry after the cards arrived repeats only the
 * price stage. The loading and cancelled flags gate new requests, count tracks failures across the
 * whole load, and reset clears per-load state once notifyFinished runs.
 */
package com.syvitia.sdk.payment.google.composing;

import android.content.Context;
import android.util.Log;

import com.syvitia.sdk.IGGSDKConstant;
import com.syvitia.sdk.error.IGGException;
import com.syvitia.sdk.payment.IGGPaymentPurchaseLimitation;
import com.syvitia.sdk.payment.bean.IGGGameItem;
import com.syvitia.sdk.payment.google.IGGPayment;
import com.syvitia.sdk.payment.google.cache.CacheLoadingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Payment cards loading manager.
 * | 每次loadItems时，都会取得网路上的 cards资料
 * | 如果有网路上的 cards，设置为：loadedResult
 */
public class PaymentItemsLoadingManager {
    private static final String TAG = "ItemsLoadingManager";
    /**
     * 是否加载GooglePlay信息
     */
    private boolean googlePlayPriceEnabled;
    /**
     * 请求计数：网路错误可以重试的
     */
    private int count = 0;

    /**
     * 是否正在加载中
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * 是否已经取消
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * GameId
     */
    private String gameId;

    /**
     * 本次加载的cards结果
     */
    private IGGPaymentCardsLoader.Result loadedResult;
    /**
     * cloud端的 items
     */
    private IGGPaymentCardsLoader.Result lastResult;
    /**
     * 远程cloud端的 items加载器
     */
    private IGGPaymentCardsLoader cardsLoader;
    /**
     * GooglePlay端的  items
     */
    private IGGPaymentItemsComposer itemsComposer;
    /**
     * Items requested listener
     */
    private IGGPayment.IGGPaymentItemsListener listener;

    /**
     * The composer is built once and reused by every load, so its successful billing setup carries
     * over to later loads.
     */
    public PaymentItemsLoadingManager(Context context, IGGSDKConstant.PaymentType paymentType, String gameId,
                                      boolean googlePlayPriceEnabled) {
        this.gameId = gameId;
        this.googlePlayPriceEnabled = googlePlayPriceEnabled;
        // GooglePlay端的  items 初始化
        itemsComposer = new IGGPaymentItemsComposer(context, paymentType);
    }

    /**
     * Paymen items
     * @param region region
     * @param listener Loaded listener
     * @return 是否开始加载
     */
    public boolean loadItems(String region, IGGPayment.IGGPaymentItemsListener listener) {
        // 非加载中且未取消
        if (!loading.get() && !cancelled.get()) {
            // 正在加载中
            loading.set(true);
            // 未取消
            cancelled.set(false);
            // 设置Loaded listener
            this.listener = listener;

            // 远程cloud端的 items初始化
            cardsLoader = new IGGPaymentCardsLoader(region, gameId);

            // 开始加载
            startLoading();

            // A load has begun; its listener is called through notifyFinished unless the load is
            // cancelled first.
            return true;
        } else {
            // Refused while a load is running or once cancelled is set; the listener passed in is
            // not stored.
            return false;
        }
    }

    /**
     * 取消加载请求
     * @return true：同步取消（没有加载中的情况）
     *         false：异步取消
     */
    public boolean cancel() {
        // 已被取消
        cancelled.set(true);
        // 未在加载中
        if (!loading.get()) {
            // 重设：cards loader，listener
            reset();
            // 同步取消
            itemsComposer.destroy();
            // Nothing is in flight, so state is cleared here and the composer's helper is disposed
            // right away.
            return true;
        }

        // A load is in flight. cancelled makes a pending retry skip startLoading and makes
        // notifyFinished skip the listener.
        return false;
    }

    /**
     * 取得赠与回来的道具或Subscription的最大购买数
     * @return 最大购买数，无限购买：IGGPaymentPurchaseLimitationNone
     */
    public int getPurchaseLimit() {
        // 之前有赠与回来的道具或Subscription，最大购买数
        if (lastResult != null) {
            // reset never clears lastResult, so the limit from the most recent successful card
            // load stays available after that load ends.
            return lastResult.getPurchaseLimit();
        }

        // 无限购买
        return IGGPaymentPurchaseLimitation.IGGPaymentPurchaseLimitationNone.getValue();
    }

    /**
     * Read only when loadItems builds a new cards loader, so a change affects the next load.
     */
    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    /**
     * Read in composeItems, so a change also affects a retry of the load already running.
     */
    public void setGetGooglePlayPrice(boolean googlePlayPrice) {
        this.googlePlayPriceEnabled = googlePlayPrice;
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        // Shared entry point for loadItems and for the retry timer.
        dispatchLoad();
    }

    /**
     * 分类加载
     */
    private void dispatchLoad() {
        // 加载过
        if (loadedResult != null) {
            // 组装处理items
            composeItems();
        } else { // 未加载过
            // 获取cards
            requestCards();
        }
    }

    /**
     * 获取cards(远程端)
     */
    private void requestCards() {
        // 获取cards
        cardsLoader.loadItems(new IGGPaymentCardsLoader.IGGPaymentCardsLoadedListener() {
            @Override
            public void onPaymentCardsLoaded(IGGException error, IGGPaymentCardsLoader.Result result) {
                // 加载错误
                if (error.isOccurred()) {

                    // count is 0 only before the first failure of this load, so cached items are
                    // handed over at most once per load while retries go on.
                    Log.e(TAG, "error.isOccurred:"+count);
                    if (count==0 && listener!=null){
                        CacheLoadingManager cacheLoadingManager = CacheLoadingManager.getInstance();
                        listener
                                .onLoadCachePaymentItemsFinished(cacheLoadingManager.getAllItems());
                    }
                    // Once retries run out, on the tenth failure, the error goes to the listener
                    // and notifyFinished resets the state.
                    if (!scheduleRetry()) {
                        // 发送错误通知
                        notifyFinished(error, null, null);
                    }
                    // Returning here keeps the failed result from being stored or composed.
                    return;
                }

                // 加载cards结果(远程端)
                loadedResult = result;
                // 加载cards结果(远程端)，此次cards结果
                lastResult = result;

                // 缓存cards结果(远程端)
                cacheItems(loadedResult.getIGGGameSubItems(), loadedResult.getIGGGameItems());

                // 组装处理items
                composeItems();
            }
        });
    }

    /**
     * 组装处理items
     */
    private void composeItems() {

        // Game items
        ArrayList<IGGGameItem> gameItems = loadedResult.getIGGGameItems();
        ArrayList<IGGGameItem> gameSubItems = loadedResult.getIGGGameSubItems();

        // Prices are fetched only when enabled and at least one list is non-empty. Otherwise the
        // server lists go out unchanged with no error.
        if (googlePlayPriceEnabled && ((gameItems != null && gameItems.size() > 0) || (gameSubItems != null && gameSubItems.size() > 0))) {
            // The composer ignores this call while an earlier compose is still running, and then
            // this callback is not invoked.
            itemsComposer.compose(gameSubItems, gameItems, new IGGPaymentItemsComposer.ComposeListener() {
                @Override
                public void onComposeFinished(IGGException error, List<IGGGameItem> subItems, List<IGGGameItem> inAppItems) {
                    // A failed price step counts toward the same count as card failures.
                    if (error.isOccurred()) {
                        if (!scheduleRetry()) {
                            // 发送通知
                            notifyFinished(IGGException.noneException(), subItems, inAppItems);
                        }
                    } else {
                        // The priced lists overwrite the server lists that requestCards cached
                        // earlier.
                        cacheItems(subItems, inAppItems);
                        // 发送通知
                        notifyFinished(error, subItems, inAppItems);
                    }
                    Log.i(TAG, "compose end");
                }
            });
        } else {
            // 发送通知
            notifyFinished(IGGException.noneException(), gameSubItems, gameItems);
        }
    }

    /**
     * Both lists are passed to the shared cache exactly as given.
     */
    private void cacheItems(List<IGGGameItem> subItems, List<IGGGameItem> inAppItems) {
        CacheLoadingManager.getInstance().setInAppItems(inAppItems);
        CacheLoadingManager.getInstance().setSubsItems(subItems);
    }

    /**
     * 判断是否需要重试
     * @return true: 正在重试
     */
    private boolean scheduleRetry() {
        // 重试次数增加
        count++;
        // 达到10次不再重试
        if (count == 10) {
            // count rises by one per failure, so a load makes at most nine retries: the first two
            // after 3 seconds, the rest after 20 seconds. The tenth failure returns false.
            return false;
        }

        // 定时器
        final Timer t = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // 未取消
                if (!cancelled.get()) {
                    // dispatchLoad fetches the cards again, or only composes again if the cards
                    // are already in loadedResult.
                    startLoading();
                }
                // 正常停止计时器
                cancel();
                // cancel() ends this task, and t.cancel() stops the Timer's thread so the one-shot
                // timer made for each retry does not linger.
                t.cancel();
            }
        };

        // 设定时间
        if (count < 3) {
            // With count at 1 or 2 the wait is 3000 ms; from 3 to 9 it is 20000 ms.
            t.schedule(task, 3000);
        } else {
            t.schedule(task, 20000);
        }

        // 正在重试
        return true;
    }

    /**
     * 发送结束通知
     * @param error Error
     * @param subItems payment subs
     * @param inAppItems payment items
     */
    private void notifyFinished(IGGException error, List<IGGGameItem> subItems, List<IGGGameItem> inAppItems) {
        Log.i(TAG, "onLoadFinished");

        // 加载结束listener不为空
        if (listener != null && !cancelled.get()) {
            Log.i(TAG, "onLoadFinished--(listener != null)");
            // The listener gets a new merged list with subscriptions first.
            listener.onPaymentItemsLoadFinished(error, mergeItems(subItems, inAppItems));
        }

        // Runs even when the listener was skipped, clearing loading, count and loadedResult.
        reset();
    }

    /**
     * 合并items
     * @param subItems payment subs
     * @param inAppItems payment items
     * @return Merged items
     */
    private List<IGGGameItem> mergeItems(List<IGGGameItem> subItems, List<IGGGameItem> inAppItems) {
        // A new list every time; the item objects in it are the same ones held in the input lists.
        List<IGGGameItem> mergedItems = new ArrayList<IGGGameItem>();

        // subs
        if (subItems != null && subItems.size() > 0) {
            mergedItems.addAll(subItems);
        }

        // items
        if (inAppItems != null && inAppItems.size() > 0) {
            mergedItems.addAll(inAppItems);
        }

        return mergedItems;
    }

    /**
     * Reset cards loader and listener
     */
    private void reset() {
        // Remove cards loader reference
        releaseLoader();
        // Remove listener refrence
        releaseListener();
        // 正常后次数设定为0
        count = 0;
        // loaded result清空
        loadedResult = null;
        // 加载结束
        loading.set(false);
    }

    /**
     * Drops the loader so each loadItems call builds a fresh one with the current region and game
     * id.
     */
    private void releaseLoader() {
        if (cardsLoader != null) {
            cardsLoader = null;
        }
    }

    private void releaseListener() {
        if (listener != null)
            listener = null;
    }
}
