package com.quatevia.sharkfest.model;

/**
 * The envelope of every web service answer: whether the call succeeded, its result (JSON text)
 * and its message.
 */
public class WIPServiceResponse {

    private boolean success;
    private String result;
    private int messageCode;
    private String messageText;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Returns the result, JSON carried as text.
     *
     * @return the result.
     */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
