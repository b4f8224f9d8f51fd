package io.arenadata.adbm.agent.gpbackup.command;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

import static io.arenadata.adbm.common.utils.Utils.shellQuote;

/**
 * Builds "program --name 'value' ... postfix", each value quoted for the shell. Null and blank
 * values are left out, as are the integer 0 (not given) and Boolean.FALSE; Boolean.TRUE gives a
 * bare "--name"; each element of a collection gives its own "--name 'element'".
 */
public class LogicalBackupCommandBuilder {
    private final StringBuilder command;

    public LogicalBackupCommandBuilder(String program) {
        this.command = new StringBuilder(program);
    }

    public LogicalBackupCommandBuilder addArgument(String name, String value) {
        if (StringUtils.isNotBlank(value)) {
            command.append(" --").append(name.trim()).append(' ').append(shellQuote(value));
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, Integer value) {
        if (value != null && value != 0) {
            addArgument(name, value.toString());
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, Boolean value) {
        if (Boolean.TRUE.equals(value)) {
            command.append(" --").append(name.trim());
        }
        return this;
    }

    public LogicalBackupCommandBuilder addArgument(String name, Collection<String> values) {
        if (values != null) {
            values.forEach(value -> addArgument(name, value));
        }
        return this;
    }

    public LogicalBackupCommandBuilder addPostfix(String postfix) {
        command.append(postfix);
        return this;
    }

    public String build() {
        return command.toString();
    }
}
