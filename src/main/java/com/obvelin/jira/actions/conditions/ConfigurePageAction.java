package com.obvelin.jira.actions.conditions;

import com.obvelin.jira.actions.BaseAction;
import com.obvelin.jira.util.CustomFieldUtil;

public class ConfigurePageAction extends BaseAction {

    private String message;

    @Override
    public String execute() {
        // Stores a greeting naming the thread that ran this action; the page reads it back through
        // getMessage.
        setMessage("Hello " + Thread.currentThread().getName());
        return "SUCCESS";
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
    
    /**
     * Check custom field - Due Time.
     * 
     * @return message
     */
    public String checkDueTimeField() {
		// Each check method forwards to CustomFieldUtil and returns its message unchanged.
		return CustomFieldUtil.checkDueTimeField();
	}
    
    /**
     * Check custom field - Done.
     * 
     * @return message
     */
    public String checkDoneField() {
    	return CustomFieldUtil.checkDoneField();
    }
    
    /**
     * Check custom field - Unit.
     * 
     * @return message
     */
    public String checkUnitField() {
    	return CustomFieldUtil.checkUnitField();
    }
}
