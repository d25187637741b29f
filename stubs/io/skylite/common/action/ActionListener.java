// Stands in for the host server's API: a plain replacement that lets the plug-in build and run here.
package io.skylite.common.action;

public interface ActionListener<Response> {

    void onResponse(Response response);

    void onFailure(Exception e);
}
