/*
 * Holds one shared IntelliJ Logger whose category name is produced at class initialization by
 * rewriting a char array in place and then interning it. getLog only returns that logger, so every
 * caller shares the same instance.
 */
package dev.ide.lsp.impl;

import com.intellij.openapi.diagnostic.Logger;

public final class ServerLogs {
    private static final Logger log;

    // The logger category name is decoded in place at class initialization.
    static {
        // toCharArray returns a fresh copy, so rewriting it in place leaves the literal untouched.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int end = length;
        char[] buffer = chars;
        int key = 7;
        int state;
        // The loop alternates between two states: state 0 rewrites one char and state 1 checks
        // whether index has reached end; arrays longer than one char begin with the check.
        if (length <= 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                int currentKey = key;
                char[] target = buffer;
                int position = index;
                while (true) {
                    char[] out = target;
                    int outPosition = position;
                    int outKey = currentKey;
                    char c = target[position];
                    int mask;
                    // The mask is chosen by index modulo 7, so the same masks repeat every seven
                    // chars.
                    switch (index % 7) {
                        case 0:
                            mask = 119;
                            break;
                        case 1:
                            mask = 12;
                            break;
                        case 2:
                            mask = 49;
                            break;
                        case 3:
                            mask = 3;
                            break;
                        case 4:
                            mask = 13;
                            break;
                        case 5:
                            mask = 69;
                            break;
                        default:
                            mask = 7;
                            break;
                    }
                    // Each char is XORed with key and the position mask; applying the same XOR
                    // again would restore the char.
                    out[outPosition] = (char) (c ^ (outKey ^ mask));
                    index++;
                    if (key != 0) {
                        break;
                    }
                    currentKey = key;
                    target = buffer;
                    position = key;
                }
                state = 1;
                continue;
            }
            int limit = end;
            char[] unusedBuffer = buffer;
            int unusedKey = key;
            end = limit;
            // Once index reaches end the whole buffer has been rewritten, so it becomes the logger
            // name, and intern returns the canonical String instance.
            if (limit <= index) {
                String name = new String(buffer).intern();
                int unusedEnd = end;
                log = Logger.getInstance(name);
                break;
            }
            state = 0;
        }
    }

    public static final Logger getLog() {
        return log;
    }
}
