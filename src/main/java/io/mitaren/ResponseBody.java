/*
 * A mutable holder for an answer's body as raw text.
 */
package io.mitaren;

public class ResponseBody {
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
