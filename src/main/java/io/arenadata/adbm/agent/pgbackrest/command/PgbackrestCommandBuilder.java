package io.arenadata.adbm.agent.pgbackrest.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a pgbackrest command line: prefix, the options in the order they were added, the command
 * word, then the postfix, whatever order the parts are added in. Null values are left out.
 */
public class PgbackrestCommandBuilder {
    private final String command;
    private final List<String> arguments = new ArrayList<>();
    private String prefix = "";
    private String postfix = "";

    public PgbackrestCommandBuilder(String command) {
        this.command = command;
    }

    public PgbackrestCommandBuilder addPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public PgbackrestCommandBuilder addPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    public PgbackrestCommandBuilder addArgument(String name, String value) {
        if (value != null) {
            arguments.add("--" + name + "=" + value);
        }
        return this;
    }

    /**
     * 0 is the unset value of an int request field and is left out (pgbackrest rejects e.g.
     * process-max=0).
     */
    public PgbackrestCommandBuilder addArgument(String name, int value) {
        if (value != 0) {
            arguments.add("--" + name + "=" + value);
        }
        return this;
    }

    /**
     * pgbackrest takes y or n as the value of a boolean option.
     */
    public PgbackrestCommandBuilder addArgument(String name, boolean value) {
        arguments.add("--" + name + "=" + (value ? "y" : "n"));
        return this;
    }

    /**
     * One option per element, e.g. --db-include=a --db-include=b.
     */
    public PgbackrestCommandBuilder addArgument(String name, Collection<String> values) {
        if (values != null) {
            values.forEach(value -> addArgument(name, value));
        }
        return this;
    }

    public PgbackrestCommandBuilder addBooleanArgument(String name) {
        arguments.add("--" + name);
        return this;
    }

    public String build() {
        StringBuilder builder = new StringBuilder(prefix);
        arguments.forEach(argument -> builder.append(builder.length() == 0 ? "" : " ").append(argument));
        return builder.append(builder.length() == 0 ? "" : " ").append(command).append(postfix).toString();
    }
}
