package com.im.df.api.dml.calculated;

import org.openide.util.RequestProcessor;

/**
 * Computes wrapped values in the background and hands them to processors.
 */
public abstract class CalculatedValueProcessors {

    /**
     * Schedules the unwrapping of the value; the processor gets the value or the exception.
     */
    public abstract RequestProcessor.Task putValue(CalculatedValueProcessor valueProcessor, DFWrappedValue wrapper);
}
