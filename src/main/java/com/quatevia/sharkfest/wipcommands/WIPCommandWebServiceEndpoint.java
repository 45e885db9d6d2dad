/*
 * Sets the webservice endpoint for later requests, then calls success with no payload. A null
 * endpoint is forwarded as is.
 */
package com.quatevia.sharkfest.wipcommands;

public class WIPCommandWebServiceEndpoint extends WIPCommand
{
    private String webserviceEndpoint;

    public WIPCommandWebServiceEndpoint()
    {

    }

    @Override
    public void run()
    {
        flipletActivity.getWIPWebservice().setWSEndpoint(webserviceEndpoint);
        if(callback != null)
            callback.success();
    }

    public void setWebserviceEndpoint(String webserviceEndpoint)
    {
        this.webserviceEndpoint = webserviceEndpoint;
    }
}
