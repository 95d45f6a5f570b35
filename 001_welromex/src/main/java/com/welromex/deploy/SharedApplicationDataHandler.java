package com.welromex.deploy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;

/**
 * Hook for servlet deployment. It chooses the Configuration per servlet context and adjusts each
 * Controller from the request.
 */
public interface SharedApplicationDataHandler
{
    /**
     * Get the configuration to be used for the given servlet context.
     * @param context the servlet context
     * @return The configuration that should be used by Saxon
     */
    public Configuration getConfiguration(ServletContext context);

    /**
     * Handle a servlet request before the controller is run.
     * @param request the servlet request
     * @param controller is the controller
     */
    void handleServletRequest(HttpServletRequest request, Controller controller);
}
