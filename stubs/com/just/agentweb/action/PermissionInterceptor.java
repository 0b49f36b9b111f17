/*
 * Stand-in for AgentWeb's PermissionInterceptor (com.just.agentweb), which no registry serves
 * here: the interface BDAgentWeb implements.
 */
package com.just.agentweb.action;

public interface PermissionInterceptor {
    /** Returns true to stop AgentWeb from asking for the permissions itself. */
    boolean intercept(String url, String[] permissions, String action);
}
