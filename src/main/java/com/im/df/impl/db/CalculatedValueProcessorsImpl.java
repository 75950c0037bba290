/*
 * Runs calculated-value updates off the caller's thread. Each putValue call posts one task to a
 * single lazily created RequestProcessor. The task unwraps the value and hands it to the
 * processor, or hands over the script exception instead.
 */
package com.im.df.impl.db;

import com.im.df.api.dml.calculated.CalculatedValueProcessor;
import com.im.df.api.dml.calculated.CalculatedValueProcessors;
import com.im.df.api.dml.calculated.DFWrappedValue;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

public class CalculatedValueProcessorsImpl extends CalculatedValueProcessors{
	private RequestProcessor requestProcessor;
	private final Logger LOG = Logger.getLogger(CalculatedValueProcessors.class.getName());

	public RequestProcessor.Task putValue(final CalculatedValueProcessor valueProcessor, final DFWrappedValue wrapper){
		return getRequestProcessor().post(new Runnable() {
            @Override
            public void run() {
            	// The need is checked when the task runs, not when it is posted, so a processor
            	// that is no longer needed by then is skipped.
            	if(valueProcessor.isNeeded()){
            		try {
            			valueProcessor.setValue(wrapper.getUnwrappedValue());
            		} catch (ScriptException ex) {
            			LOG.log(Level.INFO, ex.getMessage(), ex);
                		valueProcessor.setException(ex);
            		}
            	}
            }
        });
	}

	/**
	 * Created on the first call and reused by every later call.
	 */
	private RequestProcessor getRequestProcessor() {
		if(requestProcessor==null){
			requestProcessor = new RequestProcessor(NbBundle.getBundle(CalculatedValueProcessorsImpl.class).getString("CalculatedValueProcessorsImpl.lbl.name"));
		}
		return requestProcessor;
	}
}
