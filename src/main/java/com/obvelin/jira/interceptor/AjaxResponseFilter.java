/*
 * Jersey container response filter that passes each response through untouched, adding no headers
 * and changing no entity.
 */
package com.obvelin.jira.interceptor;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

public class AjaxResponseFilter implements ContainerResponseFilter {

    @Override
    public ContainerResponse filter(ContainerRequest request,
            ContainerResponse response) {
        return response;
    }

}
