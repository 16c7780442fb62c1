/*
 * Asks the user one question on a CommandConsole and returns the answer as text or as a secret.
 * The heading and any visible options are printed once; then prompt prints the question line and
 * reads an answer, repeating until it gets an acceptable one, while allowEmptyValuePrompt reads
 * only once. For a choice, the typed key is matched without regard to case, and the option's own
 * key is returned. Builder collects the heading, the instruction with its reading type, and the
 * options, numbering unlabelled options from 1.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.TextImpl;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question to the user: a value, a password, or a choice among options. An empty answer takes
 * the default when there is one and asks again when there is none; at the end of input the answer
 * is null.
 */
public final class Prompt {
    /**
     * How the answer is read.
     */
    public enum Type {
        /** Shown as typed. */
        TEXT,
        /** Read without echo, as a secret that is not kept. */
        TRANSIENT_PASSWORD
    }

    /**
     * Hidden options are never listed, but can still be chosen by typing their key.
     */
    private record Option(String key, Translatable text, boolean hidden) {
    }

    private final Translatable heading;
    private final Translatable instruction;
    private final Type type;
    private final List<Option> options;

    private Prompt(Builder builder) {
        this.heading = builder.heading;
        this.instruction = builder.instruction;
        this.type = builder.type;
        // Copied, so changing the builder after build leaves this prompt unchanged.
        this.options = List.copyOf(builder.options);
    }

    public static Builder builder() {
        return new Builder();
    }

    public TextOrTextSecret prompt(CommandConsole console) throws IOException {
        return prompt(console, null);
    }

    /**
     * Asks until the answer is valid; for a choice, the answer is the key of the chosen option.
     */
    public TextOrTextSecret prompt(CommandConsole console, String defaultValue) throws IOException {
        // The heading and option list print once, not on each retry; only the question line
        // repeats.
        showHeading(console);
        while (true) {
            console.print(question(defaultValue));
            // Passwords ignore both the default and the options. An empty secret just asks again.
            if (type == Type.TRANSIENT_PASSWORD) {
                TextSecret secret = console.readPassword();
                if (secret == null) {
                    return null;
                }
                if (secret.length() > 0) {
                    TextSecret answer = secret;
                    // Wraps the secret so that callers can take it as a TextSecret, or as text
                    // from its toString.
                    return new TextOrTextSecret() {
                        @Override
                        public String getText() {
                            return answer.toString();
                        }

                        @Override
                        public TextSecret getSecret() {
                            return answer;
                        }
                    };
                }
                continue;
            }
            String answer = console.readLine();
            if (answer == null) {
                return null;
            }
            // Trimmed before the checks, so an answer of only spaces counts as empty and takes the
            // default.
            answer = answer.trim();
            if (answer.isEmpty() && defaultValue != null) {
                answer = defaultValue;
            }
            // The default goes through choice too, so a default that is no option's key is
            // rejected and the question is asked again. With keys 1, 2 and q, an answer of Q gives
            // q, and an answer of 3 asks again.
            String chosen = options.isEmpty() ? answer : choice(answer);
            // With no options and no default, an empty answer leaves chosen empty, and the loop
            // asks again.
            if (chosen != null && !chosen.isEmpty()) {
                return new TextImpl(chosen);
            }
        }
    }

    /**
     * Asks once; an empty answer gives the default, or the empty text when there is none.
     */
    public String allowEmptyValuePrompt(CommandConsole console, String defaultValue) throws IOException {
        showHeading(console);
        console.print(question(defaultValue));
        String answer = console.readLine();
        // Unlike prompt, end of input does not give null here but the default, or empty text. The
        // answer is not checked against the options.
        if (answer == null || answer.isBlank()) {
            return defaultValue == null ? "" : defaultValue;
        }
        return answer.trim();
    }

    private void showHeading(CommandConsole console) throws IOException {
        if (heading != null) {
            console.println(heading.toString(Locale.getDefault()));
        }
        for (Option option : options) {
            if (!option.hidden()) {
                // Prints, for example, "[1]" followed by the option's text in the default locale.
                console.println("  [" + option.key() + "] " + option.text().toString(Locale.getDefault()));
            }
        }
    }

    private String question(String defaultValue) {
        // The instruction comes first. Without one, a choice asks "Choose" and a plain question
        // has no text; with options and default 1 this gives "Choose [1]: ".
        String text = instruction != null ? instruction.toString(Locale.getDefault()) : options.isEmpty() ? "" : "Choose";
        return text + (defaultValue == null ? "" : " [" + defaultValue + "]") + ": ";
    }

    private String choice(String answer) {
        for (Option option : options) {
            if (option.key().equalsIgnoreCase(answer)) {
                return option.key();
            }
        }
        return null;
    }

    public static final class Builder {
        private Translatable heading;
        private Translatable instruction;
        private Type type = Type.TEXT;
        private final List<Option> options = new ArrayList<>();

        private Builder() {
        }

        /**
         * The line shown before the question and its options.
         */
        public Builder headingInstruction(Translatable heading) {
            this.heading = heading;
            return this;
        }

        public Builder instruction(Translatable instruction) {
            // Resets the type to TEXT, undoing any earlier TRANSIENT_PASSWORD.
            return instruction(instruction, Type.TEXT);
        }

        public Builder instruction(Translatable instruction, Type type) {
            this.instruction = instruction;
            this.type = type;
            return this;
        }

        /**
         * An option chosen by its number, counting from 1.
         */
        public Builder addOption(Translatable text) {
            // The number counts the visible options added so far, letter options included, so
            // after a visible addAlphaOption for q the next addOption gets 2. Hidden options are
            // not counted.
            options.add(new Option(String.valueOf(options.stream().filter(o -> !o.hidden()).count() + 1), text, false));
            return this;
        }

        /**
         * An option chosen by its letter. The flag and the setting name the choice stands for
         * describe it for the caller, which acts on the letter that comes back.
         */
        public Builder addAlphaOption(String letter, Translatable text, boolean hidden, String setting, String value) {
            options.add(new Option(letter, text, hidden));
            return this;
        }

        public Prompt build() {
            return new Prompt(this);
        }
    }
}
