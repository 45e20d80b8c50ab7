package quarivia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Runs the requests of the local API port (SimpleTcpServer) on the phone's API, SipStackWrapper.
 * A request names a public SipStackWrapper method and gives its arguments after it, separated by
 * commas as in the notification lines: "setCredentials,secret,alice,127.0.0.1:5070", "register",
 * "isRegistered". The last argument takes the rest of the request, commas and further lines
 * included. Of methods with the same name, the first whose arguments fit is run: one with as many
 * parameters as the request has arguments, else the one with the most parameters, numbers before
 * text. byte[] is given in base64, an InputStream as a file name. The answer is the result as text
 * ("OK" when the method returns none), or "ERROR,reason".
 */
public class RequestHandler
{
    AppSettings common = null;
    SipStackWrapper api = null;

    public RequestHandler(AppSettings commonObject, SipStackWrapper wrapper)
    {
        common = commonObject;
        api = wrapper;
    }

    /** Runs the request and sends its answer, one line, to the client. */
    public void handleRequest(SimpleTcpServer server, String request)
    {
        // The answer is always a single line, because the client reads one line per request.
        String answer = run(request);
        // a result of several lines (poll) as the notifications carry such text
        if (answer.indexOf('\r') >= 0 || answer.indexOf('\n') >= 0)
            answer = "_BASE64_" + java.util.Base64.getEncoder().encodeToString(answer.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Only the request's name, the part before the first comma, is logged, never its
        // arguments.
        common.log(5, "EVENT,api request " + request.split(",", 2)[0].trim() + " answered");
        server.sendMessage(answer + "\r\n");
    }

    String run(String request)
    {
        // Without a wrapper given, one is made on the first request and shares the phone's core
        // and settings.
        if (api == null)
        {
            // the phone's own stack
            api = new SipStackWrapper();
            api.core = common.core;
            api.common = common;
        }
        int i = request.indexOf(',');
        String name = (i < 0 ? request : request.substring(0, i)).trim();
        String rest = i < 0 ? "" : request.substring(i + 1);
        // An empty rest means no arguments. The -1 limit keeps trailing empty arguments, so "x,a,"
        // counts 2.
        int count = rest.length() < 1 ? 0 : rest.split(",", -1).length;
        Method[] methods = SipStackWrapper.class.getMethods();
        // Overloads with exactly as many parameters as arguments come first, then those with the
        // most parameters, then those with fewer String parameters. With two arguments,
        // f(String,int) is tried before f(String,String).
        Arrays.sort(methods, Comparator.comparingInt((Method m) -> m.getParameterCount() == count ? 0 : 1)
            .thenComparingInt(m -> -m.getParameterCount())
            .thenComparingLong(m -> Arrays.stream(m.getParameterTypes()).filter(t -> t == String.class).count()));
        boolean known = false;
        for (Method m : methods)
        {
            // getMethods also lists inherited public methods such as toString or wait; only
            // SipStackWrapper's own may run.
            if (!m.getName().equals(name) || m.getDeclaringClass() != SipStackWrapper.class) continue;
            known = true;
            Class<?>[] types = m.getParameterTypes();
            // The limit makes the last argument take the rest of the request, commas included. Too
            // few pieces fails the length check below.
            String[] texts = types.length == 0 ? new String[0] : rest.split(",", types.length);
            // A method without parameters only fits a request with nothing after its name.
            if (texts.length != types.length || (types.length == 0 && rest.length() > 0)) continue;
            Object[] args = new Object[types.length];
            try
            {
                for (int k = 0; k < types.length; k++) args[k] = argument(types[k], texts[k]);
            }
            catch (Exception e)
            {
                // An argument that does not convert tries the next overload rather than answering
                // an error.
                continue;
            }
            try
            {
                Object result = m.invoke(api, args);
                return m.getReturnType() == void.class ? "OK" : String.valueOf(result);
            }
            catch (InvocationTargetException e)
            {
                // The method's own exception, unwrapped from the reflection wrapper.
                return "ERROR," + e.getCause();
            }
            catch (Exception e)
            {
                return "ERROR," + e;
            }
        }
        return known ? "ERROR,the arguments do not fit " + name : "ERROR,unknown request " + name;
    }

    /** The argument of a parameter type from its text; an exception when it does not fit. */
    static Object argument(Class<?> type, String text) throws Exception
    {
        if (type == String.class) return text;
        String t = text.trim();
        if (type == int.class) return Integer.parseInt(t);
        if (type == long.class) return Long.parseLong(t);
        if (type == float.class) return Float.parseFloat(t);
        // Only exact "true" or "false" converts; any other text throws below, so a String overload
        // can be tried.
        if (type == boolean.class && (t.equals("true") || t.equals("false"))) return Boolean.valueOf(t);
        if (type == byte[].class) return java.util.Base64.getDecoder().decode(t);
        // The stream opened here goes to the method and is not closed by this class.
        if (type == java.io.InputStream.class) return new java.io.FileInputStream(t);
        throw new IllegalArgumentException(type.getName());
    }
}
