// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.action;

import java.util.function.Consumer;

public final class ActionListenerHelper {

    private ActionListenerHelper() {
    }

    public static <Response> ActionListener<Response> wrap(Consumer<Response> onResponse, Consumer<Exception> onFailure) {
        return new ActionListener<>() {
            @Override
            public void onResponse(Response response) {
                onResponse.accept(response);
            }

            @Override
            public void onFailure(Exception e) {
                onFailure.accept(e);
            }
        };
    }
}
