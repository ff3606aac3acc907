package com.tandbergtv.neptune.validation;

import java.util.List;

/**
 * Carries every validation message; the exception message holds them all, one after another.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(List<String> messages) {
        super(toMessage(messages));
    }

    private static String toMessage(List<String> messages) {
        StringBuilder message = new StringBuilder();
        for (String s : messages) {
            if (message.length() > 0) {
                message.append(' ');
            }
            message.append(s);
        }
        return message.toString();
    }
}
