/*
 * Opens a schema through the database schema provider from the command line, with connection
 * settings in a properties file. The provider is stepped one state at a time. Before each step the
 * file is read again and answer fills the current state's options from it. The loop ends when a
 * schema is active, a step returns nothing or fails, or the provider falls back to its initial
 * state. One lock from the provider covers the whole run, and an opened schema is printed
 * (entities with their fields, then data trees) before it is closed.
 */
package com.im.df.example;

import com.im.commons.progress.ConsoleFeedback;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.sprovider.AlreadyLoggedStateOpts;
import com.im.df.impl.db.sprovider.ConnectType;
import com.im.df.impl.db.sprovider.DDLModeSelectionStateOpts;
import com.im.df.impl.db.sprovider.UsernamePasswdOpts;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

/**
 * The host's part of opening a local schema: reads the connection properties from a file, steps the
 * schema provider to the active schema, answering each step's options from the same properties, prints
 * the schema and closes it.
 */
public final class LocalSchemaExample {

    private LocalSchemaExample() {
    }

    public static void main(String[] args) throws IOException {
        // The first argument names the properties file, and the default path is used when none is
        // given. The loop reads this same file at every step, and rewriteProperties writes back
        // into it.
        Path file = Paths.get(args.length > 0 ? args[0] : "example/local-schema.properties");
        DBImplSchemaProvider.PropsProvider propsProvider = new DBImplSchemaProvider.PropsProvider() {
            @Override
            public Properties readProperties() throws IOException {
                return load(file);
            }

            // Stores the given properties in the file that readProperties and the loop read; the
            // list of databases is not written.
            @Override
            public void rewriteProperties(Properties props, List<String> databases) throws IOException {
                try (Writer w = Files.newBufferedWriter(file)) {
                    props.store(w, null);
                }
            }
        };
        DFSchemaProvider provider = DBImplSchemaProvider.createSchemaProvider(propsProvider);
        // The lock is taken before any step and released in finally, even when a step throws, and
        // env is built on it with console progress feedback.
        DFLock lock = provider.getLockable().obtainLock("Opening the example schema");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(ConsoleFeedback::new, lock);
        try {
            // Each round reloads the file, so values the provider rewrote into it are seen at the
            // next step.
            while (provider.getSchema() == null) {
                DFSchemaProvider.State state = provider.getState();
                answer(state.getOptions(), load(file));
                DFSchemaProvider.StepInfo step = provider.proceedToNextState(env);
                // The printed name is that of the state the step started from, because state was
                // read before proceeding.
                System.out.println(state.getName() + ": " + (step == null ? "" : step.getMessage()));
                // Stops when the step returned nothing, failed, or sent the provider back to its
                // initial state, since another round would give the same answers; the schema may
                // then be null.
                if (step == null || !step.isSuccessful() || provider.getState().isInitial()) {
                    break;
                }
            }
            DFSchema schema = provider.getSchema();
            if (schema != null) {
                for (DFEntity entity : schema.getEntities().getItems()) {
                    System.out.println("Entity " + entity.getName());
                    for (DFField field : entity.getFields().getItems()) {
                        System.out.println("  Field " + field.getName() + " (" + field.getType() + ")");
                    }
                }
                for (DFDataTree tree : schema.getDataTrees().getItems()) {
                    System.out.println("Data tree " + tree.getName());
                }
                // Only an opened schema is closed, using the same locked environment.
                provider.closeSchema(env);
                System.out.println("Schema closed");
            }
        } finally {
            lock.release();
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(file)) {
            props.load(r);
        }
        return props;
    }

    /**
     * Answers the options of a step as a user would, from the properties.
     */
    private static void answer(Object options, Properties props) {
        // Option types not matched here are left as the provider made them. A missing editable
        // flag reads as false, while logout and upgrade default to true.
        if (options instanceof UsernamePasswdOpts) {
            UsernamePasswdOpts login = (UsernamePasswdOpts) options;
            // The login kind picks the key prefix: database logins read database.username and
            // database.password, others the ijc. keys; a missing key sets null.
            String prefix = login.getType() == ConnectType.DATABASE ? "database." : "ijc.";
            login.setUsername(props.getProperty(prefix + "username"));
            login.setPassword(props.getProperty(prefix + "password"));
        } else if (options instanceof DDLModeSelectionStateOpts) {
            ((DDLModeSelectionStateOpts) options).setSchemaEditable(
                    Boolean.parseBoolean(props.getProperty("example.schema.editable")));
        } else if (options instanceof AlreadyLoggedStateOpts) {
            ((AlreadyLoggedStateOpts) options).setLogoutConfirmed(
                    Boolean.parseBoolean(props.getProperty("example.logout.confirmed", "true")));
        } else if (options instanceof UpgradeConfirmationOptions
                && Boolean.parseBoolean(props.getProperty("example.upgrade.confirmed", "true"))) {
            ((UpgradeConfirmationOptions) options).confirmUpgrade();
        }
    }
}
