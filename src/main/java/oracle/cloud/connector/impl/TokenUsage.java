package oracle.cloud.connector.impl;

import java.util.LinkedList;
import java.util.List;

/*
 * This is a helper class to simplify working with tokenUsage 
 * written using either HTTP Header or Query Params. 
 * Here goal is to have uniformity in deciding whether token usage 
 * is through headers or query params and converting the token usage 
 * value into a list of headers or query params.
 */

public class TokenUsage {
    private String tokenUsageValue;
    private boolean inHeaders;

    public TokenUsage(String tokenUsageValue) {
        if (tokenUsageValue != null) {
            this.tokenUsageValue = tokenUsageValue.trim();
        }
    }

    /**
     * Empty or null usage returns false, which toList then treats as query params and fails on the
     * missing text or first character.
     */
    public boolean isHeaders() {
        if (tokenUsageValue != null && !tokenUsageValue.isEmpty()) {
            if (tokenUsageValue.startsWith("-H")) {
                inHeaders = true;
            } else if (tokenUsageValue.startsWith("?"))
                inHeaders = false;
            else
                throw new IllegalArgumentException("Invalid token usage."
                        + " Can be used either in headers or in query params");
        }
        return inHeaders;
    }

    public List<String> toList() {
        List<String> values = new LinkedList<String>();
        // Each call mutates tokenUsageValue by stripping the prefix, so calling toList twice
        // parses a different string the second time.
        if (isHeaders()) {
            tokenUsageValue = tokenUsageValue.substring(2).trim();
            // A value "-H 'A: 1' -H 'B: 2'" becomes the list "-H A: 1" and "-H B: 2"; a header
            // containing "-H" in its text is split there only when it follows whitespace or a quote.
            String[] tokenHeaders = tokenUsageValue.split("(?<![^\\s'\"])-H");
            for (String header : tokenHeaders) {
                StringBuilder sb = new StringBuilder("-H ");
                header = header.trim();
                // One leading quote needs a closing quote of either kind; mismatched pairs like
                // "a' are accepted.
                if (header.startsWith("\"") || header.startsWith("'")) {
                    header = header.substring(1);
                    if (header.endsWith("\"") || header.endsWith("'")) {
                        header = header.substring(0, header.length() - 1)
                                .trim();
                    } else {
                        throw new IllegalStateException(
                                "Missing closing quote in usage : " + header);
                    }
                }
                values.add(sb.append(header).toString());
            }
        } else {
            tokenUsageValue = tokenUsageValue.substring(1).trim();
            String[] queryParams = tokenUsageValue.split("&");
            for (String param : queryParams) {
                StringBuilder sb = new StringBuilder("?");

                // Each &-separated piece must contain '=', so "?a=1&b=2" yields "?a=1" and "?b=2"
                // while "?a=1&b" fails.
                if (param.indexOf("=") == -1) {
                    throw new IllegalStateException(
                            "& not allowed in queryParam");
                }
                values.add(sb.append(param).toString());
            }
        }
        return values;
    }
}
