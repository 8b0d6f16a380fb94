package com.obvelin.jira.actions.conditions;

import com.obvelin.jira.actions.BaseAction;
import com.obvelin.jira.api.IProjectBean;
import com.obvelin.jira.ondemand.rest.RestAdapterFactory;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

public class DisplayConditionAction extends BaseAction {

    /**
     * This condition is checking whether the REST adapter returns any projects.
     *
     * @return true if at least one project could be retrieved.
     */
    public boolean shouldDisplay() {
        // one lookup at a time: another thread would keep the silenced streams as its originals
        synchronized (DisplayConditionAction.class) {
            // Keep the original streams so the finally block can put them back on every exit path.
            PrintStream out = System.out;
            PrintStream err = System.err;
            try {
                // create a print stream that does not write anything anywhere
                PrintStream pout = new PrintStream(new OutputStream(){
                    @Override
                    public void write(int b) {
                    }
                });

                // assigning the new "out" to System.out:
                System.setOut(pout);
                // System.err is silenced as well. Both streams are JVM-wide, so other threads writing
                // during the lookup also lose their output.
                System.setErr(pout);
                List<IProjectBean> list = RestAdapterFactory.getInstance()
                        .getAllProjects();
                return list != null && !list.isEmpty();
            } catch (Throwable e) {
                // Any Throwable, errors included, hides the item instead of propagating.
                return false;
            } finally {
                System.setOut(out);
                System.setErr(err);
            }
        }
    }
}
