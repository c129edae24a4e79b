// Stand-in for the host platform's error codes: the one the project raises.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "{0}");
}
