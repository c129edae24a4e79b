// Stand-in for the host platform's logger: messages with {} placeholders, to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    private void write(String level, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int arg = 0;
        int from = 0;
        String pattern = String.valueOf(message);
        for (int at = pattern.indexOf("{}"); at >= 0 && arg < args.length; at = pattern.indexOf("{}", from)) {
            text.append(pattern, from, at).append(args[arg++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        System.err.println(level + " " + name + " - " + text);
        if (args.length > arg && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
