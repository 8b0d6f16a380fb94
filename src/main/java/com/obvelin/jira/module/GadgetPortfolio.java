/*
 * Portfolio tracking as a gadget with a per-instance id; its context and state keys ignore the
 * user, so all users share one state per gadget id.
 */
package com.obvelin.jira.module;

public class GadgetPortfolio extends PortfolioTracking implements IGadget{
	private String id = ModuleFactory.GADGET_PORTFOLIO;
	public String getId() {
		return id;
	}

	public String getName() {
		return ModuleFactory.GADGET_PORTFOLIO_NAME;
	}
	
	public void setId(String id){
		this.id = id;
	}

	public String getGadgetId() {
		return ModuleFactory.GADGET_PORTFOLIO;
	}
	
	public String buildContextKey(String userId, String contextName){
		return new StringBuilder().append(getId()).append(";").append(contextName).toString();
	}
	
	public String buildStateKey(String userId){
		return getId();
	}
}
