/*
 * Holds module id constants and one prototype of each module, and hands out clones so callers
 * never share a prototype's state. Gadget ids are matched by prefix, so every instance keeps its
 * full id. Other ids must match a module id exactly, and the clone gets a state manager built from
 * the viewPort data.
 */
package com.obvelin.jira.module;

import java.util.ArrayList;
import java.util.List;

public class ModuleFactory {
	public static final String PROJECT_PLANNING = "p-pj";
	public static final String PROJECT_PLANNING_NAME = "Time Plan (Project)";
	public static final String SPRINT_PLANNING = "p-sp";
	public static final String SPRINT_PLANNING_NAME = "Sprint Plan (Project)";
	public static final String PROJECT_TRACKING = "t-pj";
	public static final String PROJECT_TRACKING_NAME = "Progress Tracking (Project)";
	public static final String PROJECT_REPORTING = "r-pj";
	public static final String PROJECT_REPORTING_NAME = "Reporting Tracking (Project)";
	public static final String REPORTER_TRACKING = "r-tr";
	public static final String REPORTER_TRACKING_NAME = "Reporter Tracking";
	
	public static final String RESOURCE_PLANNING = "p-rs";
	public static final String RESOURCE_PLANNING_NAME = "Resource Plan";
	public static final String TEAM_SCHEDULE = "p-ts";
	public static final String TEAM_SCHEDULE_NAME = "Team Schedule";
	public static final String RESOURCE_TRACKING = "t-rs";
	public static final String RESOURCE_TRACKING_NAME = "Resource Tracking";
	public static final String PORTFOLIO_TRACKING = "t-pf";
	public static final String PORTFOLIO_TRACKING_NAME = "Portfolio Tracking";
	public static final String PROJECT_PORTFOLIO = "p-pf";
	public static final String PROJECT_PORTFOLIO_NAME = "Project Portfolio";
	public static final String GADGET_PORTFOLIO = "g-pf";
	public static final String GADGET_PORTFOLIO_NAME = "Portfolio Tracking (Gadget)";
	public static final String GADGET_RESOURCE = "g-rs";
	public static final String GADGET_RESOURCE_NAME = "Resources Tracking (Gadget)";
	
	public final Module teamSchedule = new TeamSchedule();
	public final Module resourcePlanning = new ResourcePlanning();
	public final Module projectPlanning = new ProjectPlanning();
	public final Module sprintPlanning = new SprintPlanning();
	public final Module projectPortfolio = new ProjectPortfolio();
	public final Module portfolioTracking = new PortfolioTracking();
	public final Module reporterTracking = new ReporterTracking();
	public final Module projectReporting = new ProjectReporting();
	public final Module resourceTracking = new ResourceTracking();
	public final Module projectTracking = new ProjectTracking();
	public final Module gadgetPortfolio = new GadgetPortfolio();
	public final Module gadgetResource = new GadgetResource();

	/**
	 * Iteration order for getModules and for id lookup.
	 */
	private Module[] MODULES = new Module[] {
		teamSchedule,
		resourcePlanning,
		projectPlanning,
		sprintPlanning,
		projectReporting,
		projectPortfolio,
		reporterTracking,
		projectTracking,
		resourceTracking,
		portfolioTracking,
		gadgetPortfolio,
		gadgetResource
	};
	
	/**
	 * Every gadget instance handed out is also appended to one of these lists.
	 */
	private List<Module> gadgetPortfolios = new ArrayList<Module>();
	private List<Module> gadgetResources = new ArrayList<Module>();

	/**
	 * Caches are cleared on each prototype before the shared array is returned.
	 */
	public Module[] getModules(){
		for (Module m : MODULES) {
			m.removeCache();
		}

		return MODULES;
	}
	
	public Module getModuleById(String moduleId){
		return getModuleById(moduleId, null);
	}

	public Module getModuleById(String moduleId, String viewPort) {
		// moduleId must be non-null. A "g-" id that starts with neither gadget prefix returns
		// null.
		if (moduleId.startsWith("g-")) {
			IGadget gadget = null; 
			try {
				if (moduleId.startsWith(GADGET_PORTFOLIO)) {
					gadget = (IGadget) gadgetPortfolio.clone();
					// The full requested id, such as a "g-pf" prefix plus a suffix, becomes the
					// instance id, and the gadget's context and state keys are built from it.
					gadget.setId(moduleId);
					gadgetPortfolios.add((Module) gadget);
				}

				if (moduleId.startsWith(GADGET_RESOURCE)) {
					gadget = (IGadget) gadgetResource.clone();
					gadget.setId(moduleId);
					gadgetResources.add((Module) gadget);
				}
			} catch (CloneNotSupportedException e1) {
				e1.printStackTrace();
			}
			
			if (gadget != null) {
				((Module) gadget).initDefaultData();
			}
			return (Module) gadget;
		}

		// The first exact match is cloned. Null is returned if nothing matches or cloning fails;
		// viewPort may be null when the one-argument overload is used.
		for (Module m : this.MODULES) {
			if (moduleId.equals(m.getId())) {
				try {
					Module m2 = m.clone();
					m2.newStateManager(viewPort);
					return m2;
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
}
