package com.chemaxon.ijc.db.dao.data.generators;

import com.im.commons.db.DatabasePlatform;

import java.util.Map;
import java.util.function.Supplier;

import org.openide.util.NbBundle;

/**
 * A generator that gives no value, because someone else assigns the id; its subclasses say who.
 */
abstract class NoValueGenerator implements DFValueGenerator {

    private final String type;

    NoValueGenerator(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Object createValue() {
        // Null tells the caller to leave the id to the database or the toolkit on insert.
        return null;
    }

    /**
     * Creates the generators of one type, named by the key NAME_&lt;type&gt; of this package's bundle.
     */
    abstract static class NoValueFactory implements DFValueGenerator.Factory {

        private final String type;
        private final Supplier<DFValueGenerator> generator;

        NoValueFactory(String type, Supplier<DFValueGenerator> generator) {
            this.type = type;
            this.generator = generator;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getDisplayName() {
            // Looked up through NoValueGenerator's bundle, so every subclass's NAME_<type> key
            // must be in this package's bundle.
            return NbBundle.getMessage(NoValueGenerator.class, "NAME_" + type);
        }

        @Override
        public DFValueGenerator.Options createOptions() {
            return new FixedOptions(type);
        }

        @Override
        public DFValueGenerator create(DatabasePlatform platform, Map<String, String> properties) {
            // A new instance from the supplier on each call; platform and properties play no part.
            return generator.get();
        }
    }
}
