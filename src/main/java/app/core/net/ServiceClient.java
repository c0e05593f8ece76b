package app.core.net;

public class ServiceClient {

    /**
     * A server call's answer: its data, or its failure and the server's message.
     */
    public static class ServiceResult<T> {
        public boolean success;
        public String message;
        public T data;
    }
}
