package com.im.ijc.scripting.api;

import com.google.common.base.Optional;
import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyShell;

/**
 * A Groovy script whose body defines closures (variables of the script) that the program calls by
 * name, e.g. on_connect and on_disconnect of a schema's init script.
 */
public final class Script {

    private final String text;
    private final String name;
    private final ScriptContext context;
    /**
     * Null until a run of the body completes. A failed run leaves it null, so the next call runs
     * the body again.
     */
    private Binding binding;

    private Script(String text, String name, ScriptContext context) {
        this.text = text;
        this.name = name;
        this.context = context;
    }

    public static Script newInstance(String text, String name) {
        return new Script(text, name, ScriptContext.empty());
    }

    public static Script newInstance(String text, String name, ScriptContext context) {
        return new Script(text, name, context);
    }

    /**
     * Compiles and runs the body of the script.
     *
     * @return the problem of the script, or absent when it ran
     */
    public synchronized Optional<String> validate() {
        try {
            // Running the body also sets the binding that later closure calls use.
            run();
            return Optional.absent();
        } catch (RuntimeException | LinkageError e) {
            return Optional.of(name + ": " + e.getMessage());
        }
    }

    /**
     * Calls the closure that the script assigned to the variable of the name.
     *
     * @param required true if a missing closure is an error
     * @return the result of the closure, absent when the script has no such closure
     */
    public synchronized Optional<Object> callClosureByName(String closureName, boolean required, Object... args) {
        if (binding == null) {
            run();
        }
        Object value = binding.hasVariable(closureName) ? binding.getVariable(closureName) : null;
        // A variable that holds something other than a closure counts as missing.
        if (!(value instanceof Closure)) {
            if (required) {
                throw new IllegalStateException(name + ": no closure " + closureName);
            }
            return Optional.absent();
        }
        // A closure that returns null gives absent, the same as a missing closure.
        return Optional.fromNullable(((Closure<?>) value).call(args));
    }

    private void run() {
        // The context's variables are copied, so assignments made by the script do not reach the
        // context's map.
        Binding b = new Binding(new java.util.HashMap<>(context.getVariables()));
        new GroovyShell(Script.class.getClassLoader(), b).evaluate(text, scriptClassName());
        binding = b;
    }

    private String scriptClassName() {
        // The mask keeps the hash non-negative, so the name has no minus sign. Equal texts get the
        // same class name.
        return "Script" + Integer.toHexString(text.hashCode() & 0x7fffffff) + ".groovy";
    }
}
