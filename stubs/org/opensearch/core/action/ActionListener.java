// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package org.opensearch.core.action;

public interface ActionListener<Response> {

    void onResponse(Response response);

    void onFailure(Exception e);
}
