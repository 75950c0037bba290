/*
 * Wraps a DFDataConvertor as a DFDataAcceptor with a given field type and display name, forwarding
 * option creation, conversion and acceptance checks to the convertor unchanged. When the convertor
 * also implements DFDataComparator, the factory returns a subclass that implements it too, so
 * callers testing the acceptor with instanceof still find the comparator.
 */
package com.im.df.impl.db.entity;

import com.im.df.api.support.DFDataAcceptor;
import com.im.df.api.support.DFDataComparator;
import com.im.df.api.support.DFDataConvertor;

import java.util.Comparator;
import java.util.List;

/**
 * Helps to create field acceptors dynamically based on the given information.
 *
 */
public final class FieldAcceptorFactory {

    public static DFDataAcceptor createAcceptor(DFDataConvertor conv, final String typeId,
            final String displayName) {
        // This check decides the acceptor's class; a convertor without DFDataComparator yields a
        // plain acceptor that has no getComparator.
        if (conv instanceof DFDataComparator) {
            return new SimpleAcceptorWithComparator(conv, typeId, displayName);
        }
        return new SimpleAcceptor(conv, typeId, displayName);
    }

    /**
     * Private so the class is used only through its static factory method.
     */
    private FieldAcceptorFactory() {
    }

    private static class SimpleAcceptor implements DFDataAcceptor {

        private final DFDataConvertor convertor;

        private final String fieldType;

        private final String displayName;

        private SimpleAcceptor(DFDataConvertor convertor, final String type, final String name) {
            this.convertor = convertor;
            this.fieldType = type;
            this.displayName = name;
        }

        @Override
        public String getFieldType() {
            return fieldType;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public Object createOptions() {
            return convertor.createOptions();
        }

        @Override
        public Object convert(Object value, Object options) {
            return convertor.convert(value, options);
        }

        @Override
        public Object convert(Object value, Object options, List<String> messages) {
            return convertor.convert(value, options, messages);
        }

        @Override
        public boolean checkDataAcceptance(Object value, Object options) {
            return convertor.checkDataAcceptance(value, options);
        }
    }

    private static class SimpleAcceptorWithComparator extends SimpleAcceptor
            implements DFDataComparator {

        private final DFDataComparator comparator;

        private SimpleAcceptorWithComparator(DFDataConvertor convertor, final String type, final String name) {
            super(convertor, type, name);
            // The cast succeeds because createAcceptor builds this class only after its instanceof
            // check; convertor and comparator are the same object.
            this.comparator = (DFDataComparator) convertor;
        }

        @Override
        public Comparator getComparator() {
            return comparator.getComparator();
        }
    }
}
