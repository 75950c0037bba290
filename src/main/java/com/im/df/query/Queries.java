package com.im.df.query;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.TermErrors;

import org.openide.util.NbBundle;

/**
 * Convenience functions for queries.
 */
public final class Queries {

    private Queries() {}

    /**
     * Reports the error on given query to the given environment.
     * Can safely throw {@code IllegalArgumentException} if the query has
     * no errors.
     * @param errors Data structure to retrieve the errors from
     * @param env Environment to report to
     */
    public static void reportErrors(TermErrors errors, DFEnvironmentRO env) {
        // Fails with IllegalArgumentException unless there is at least one error, so a caller must
        // check hasErrors first.
        Preconditions.checkArgument(errors.hasErrors(), "Query has errors");
        StringBuilder messages = new StringBuilder();
        for (DFTerm term : errors.getWrongTerms()) {
            // The heading is added only once, before the first wrong term.
            if (messages.length() == 0) {
                messages.append(NbBundle.getMessage(Queries.class, "MSG_QueryIncorrect"));
            }
            messages.append("\n");
            messages.append(NbBundle.getMessage(Queries.class, "MSG_TERM", term));
            //show all errors for one invalid term
            for (String message : errors.getErrorsFor(term)) {
                messages.append(message).append("\n");
            }
        }
        // All terms and their messages go out together as one error message.
        env.getFeedback().addMessage(DFFeedback.Type.ERROR, messages.toString(), null);
    }

}
