/*
 * Stand-in for the game services the platform bridge (com.welnoria.fire.PlatFromHelper) calls: app
 * configuration, the terms to accept, translation, the ad service's custom events and the chat
 * service. Routes of ServiceStandIn; not project code. It translates nothing: translate answers
 * with the text as given.
 * Test helpers (static): setPendingTerms (default: one term), adEvents, chatMessages.
 */
package standin.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GameRoutes {
    public static final String APP_CONFIG_PATH = "/game/app_config";
    public static final String AGREEMENT_PATH = "/game/agreement";
    public static final String TRANSLATE_PATH = "/game/translate";
    public static final String AD_EVENT_PATH = "/ad/custom_event";
    public static final String CHAT_PATH = "/chat/data";

    private static final List<Object> pendingTerms = new ArrayList<Object>(
            Arrays.<Object>asList(ServiceStandIn.obj("id", 1, "title", "Terms of Service", "version", "1")));
    private static final List<String> adEvents = new ArrayList<String>();
    private static final List<String> chatMessages = new ArrayList<String>();

    static void register() {
        ServiceStandIn.register(APP_CONFIG_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) {
                return ServiceStandIn.obj("game_id", p.get("game_id"), "maintenance", false,
                        "min_version", "1.0", "notice", "");
            }
        });
        ServiceStandIn.register(AGREEMENT_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) {
                return ServiceStandIn.obj("terms", new ArrayList<Object>(pendingTerms));
            }
        });
        ServiceStandIn.register(TRANSLATE_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                return ServiceStandIn.obj("text", ServiceStandIn.require(p, "text"),
                        "language", ServiceStandIn.require(p, "language"));
            }
        });
        ServiceStandIn.register(AD_EVENT_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                adEvents.add(ServiceStandIn.require(p, "name"));
                return null;
            }
        });
        ServiceStandIn.register(CHAT_PATH, new ServiceStandIn.Route() {
            public Object handle(Map<String, String> p) throws ServiceStandIn.Failure {
                chatMessages.add(ServiceStandIn.require(p, "message") + "|" + p.get("target"));
                return null;
            }
        });
    }

    /** The terms every account still has to accept (titles); none makes the list empty. */
    public static void setPendingTerms(String... titles) {
        synchronized (ServiceStandIn.LOCK) {
            pendingTerms.clear();
            for (int i = 0; i < titles.length; i++) {
                pendingTerms.add(ServiceStandIn.obj("id", i + 1, "title", titles[i], "version", "1"));
            }
        }
    }

    /** The names of the custom events the ad service has recorded, oldest first. */
    public static List<String> adEvents() {
        synchronized (ServiceStandIn.LOCK) {
            return new ArrayList<String>(adEvents);
        }
    }

    /** The chat messages received, each "message|target", oldest first. */
    public static List<String> chatMessages() {
        synchronized (ServiceStandIn.LOCK) {
            return new ArrayList<String>(chatMessages);
        }
    }
}
