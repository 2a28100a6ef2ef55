// Stand-in for Brigadier's CommandDispatcher: parses a typed command line through the literal and
// argument nodes registered and runs the command of the node it reaches.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing here, whereas Brigadier's register builds the node and returns the resulting
     * LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Whether the line starts with one of the registered commands. */
    public boolean knows(String input) {
        // knows has no counterpart in Brigadier's CommandDispatcher.
        String first = input.split(" ", 2)[0];
        return roots.stream().anyMatch(root -> root instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(first));
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = parseChild(roots, reader, context);
        while (reader.canRead()) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Unexpected text at '" + reader.getRemaining() + "'");
            }
            reader.skip();
            node = parseChild(node.getArguments(), reader, context);
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return node.getCommand().run(context);
    }

    /**
     * Takes the first child in registration order that parses up to a space or the end, unlike
     * Brigadier, which weighs all candidate parses.
     */
    private ArgumentBuilder<S, ?> parseChild(List<ArgumentBuilder<S, ?>> children, StringReader reader,
                                             CommandContext<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException argumentError = null;
        for (ArgumentBuilder<S, ?> child : children) {
            try {
                child.parse(reader, context);
                if (!reader.canRead() || reader.peek() == ' ') {
                    return child;
                }
            } catch (CommandSyntaxException exception) {
                if (!(child instanceof LiteralArgumentBuilder)) {
                    argumentError = exception;
                }
            }
            reader.setCursor(start);
        }
        throw argumentError != null ? argumentError
                : new CommandSyntaxException("Unknown or incomplete command at '" + reader.getRemaining() + "'");
    }
}
