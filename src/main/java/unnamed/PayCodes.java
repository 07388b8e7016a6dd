/*
 * Builds an SMS billing order from settings in the /dcn.bin resource. createOrder checks the
 * vendor, game and amount values, then buildSmsRoute picks one of up to two configured routes, and
 * when the picked destination starts with X, buildFreeRoute adds a second message. Route texts and
 * destinations are stored encoded and pass through decodeString; each text holds a '|' where the
 * ids, or a base-62 form of them from encodeBase62Id, are spliced in. Each builder rereads the
 * whole config, and several choices come from System.currentTimeMillis, so repeated calls can pick
 * different routes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PayCodes {

    // Returns the destination and content of the free message.
    private static String[] buildFreeRoute(String cpCode, String gameCode, String actionId, String modelId, String amount) {
        try {
            String config;
            String freeRoute = decodeString(findConfigValue(config = readConfig(), "DJFreeCode"));
            String freeDest = decodeString(findConfigValue(config, "DJFreeDest"));
            // 59 is ';': one alternative is chosen by the clock, and the same pick indexes the
            // destination list, so both lists need matching lengths.
            if (freeRoute.indexOf(59) > 0) {
                String[] routes = splitString(freeRoute, ";");
                String[] dests = splitString(freeDest, ";");
                int pick;
                freeRoute = routes[pick = (int) (System.currentTimeMillis() % routes.length)];
                freeDest = dests[pick];
            }

            int separator;
            // 124 is '|': the ids replace it, then '-' and the amount are appended; 'AB|CD' with
            // ids 123, 456, 00, 000 and amount 10 gives 'AB12345600000CD-10'.
            freeRoute = new StringBuffer().append(freeRoute.substring(0, separator = freeRoute.indexOf(124))).append(cpCode).append(gameCode)
                    .append(actionId).append(modelId)
                    .append(freeRoute.substring(separator + 1)).append("-").append(amount).toString();
            return new String[]{freeDest, freeRoute};
        } catch (Exception e) {
            // Any failure, including a missing key reaching decodeString, surfaces as this
            // IllegalArgumentException.
            throw new IllegalArgumentException("未找到免费代码！");
        }
    }

    // Returns destination, content, route number, description and whether a free message follows.
    private static String[] buildSmsRoute(String cpCode, String gameCode, String actionId, String modelId) {
        try {
            String config;
            String smsRoute1 = findConfigValue(config = readConfig(), "DJSMSCode1");
            String smsRoute2 = findConfigValue(config, "DJSMSCode2");
            // At least one of the two route keys must be present and non-empty.
            if ((smsRoute1 == null || smsRoute1.length() == 0) && (smsRoute2 == null || smsRoute2.length() == 0)) {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            int index;
            // When both routes exist, route 1 is used only when the clock's milliseconds end in 7,
            // 8 or 9, about three calls in ten; otherwise route 2. Route 2 is also used whenever
            // route 1 is empty.
            if ((smsRoute2 == null || smsRoute2.length() <= 0 || System.currentTimeMillis() % 10L >= 7L) && smsRoute1 != null && smsRoute1.length() != 0) {
                smsRoute1 = decodeString(smsRoute1);
                String dest1 = decodeString(findConfigValue(config, "DJSMSDest1"));
                String desc1 = findConfigValue(config, "DJSMSDesc1");
                String shortCode1 = findConfigValue(config, "DJSMSShortCode1");
                boolean useShortCode1 = "1".equals(shortCode1);
                if (smsRoute1.indexOf(59) > 0) {
                    String[] routes = splitString(smsRoute1, ";");
                    String[] dests = splitString(dest1, ";");
                    String[] descs = splitString(desc1, ";");
                    int pick = (int) (System.currentTimeMillis() % routes.length);
                    // The short-code flag may itself be a ';' list, read at the same pick as the
                    // routes.
                    if (shortCode1 != null && shortCode1.length() > 0) {
                        useShortCode1 = "1".equals(splitString(shortCode1, ";")[pick]);
                    }

                    smsRoute1 = routes[pick];
                    dest1 = dests[pick];
                    desc1 = descs[pick];
                }

                // A destination starting with X in either case cuts the text at '|', loses its X
                // in the result, and makes createOrder add a free message.
                boolean hasXPrefix1 = dest1.toUpperCase().startsWith("X");
                if (hasXPrefix1) {
                    smsRoute1 = smsRoute1.substring(0, smsRoute1.indexOf(124));
                } else if (useShortCode1) {
                    // The text after '|' is not kept but becomes the channel part of the five
                    // base-62 characters built from vendor and game.
                    index = smsRoute1.indexOf(124);
                    smsRoute1 = new StringBuffer().append(smsRoute1.substring(0, index))
                            .append(encodeBase62Id(cpCode, gameCode, smsRoute1.substring(index + 1))).toString();
                } else {
                    // 'AB|CD' with 123, 456, 00, 000 becomes 'AB12345600000CD'.
                    index = smsRoute1.indexOf(124);
                    smsRoute1 = new StringBuffer().append(smsRoute1.substring(0, index)).append(cpCode)
                            .append(gameCode).append(actionId)
                            .append(modelId).append(smsRoute1.substring(index + 1)).toString();
                }

                // The third element is the route number as text; createOrder parses it and divides
                // the amount by it.
                return new String[]{hasXPrefix1 ? dest1.substring(1) : dest1, smsRoute1, "1", desc1, hasXPrefix1 ? "true" : "false"};
            } else {
                smsRoute2 = decodeString(smsRoute2);
                String dest2 = decodeString(findConfigValue(config, "DJSMSDest2"));
                String desc2 = findConfigValue(config, "DJSMSDesc2");
                String shortCode2 = findConfigValue(config, "DJSMSShortCode2");
                boolean useShortCode2 = "1".equals(shortCode2);
                if (smsRoute2.indexOf(59) > 0) {
                    String[] splits1 = splitString(smsRoute2, ";");
                    String[] splits2 = splitString(dest2, ";");
                    String[] splits3 = splitString(desc2, ";");
                    int pick = (int) (System.currentTimeMillis() % splits1.length);
                    if (shortCode2 != null && shortCode2.length() > 0) {
                        useShortCode2 = "1".equals(splitString(shortCode2, ";")[pick]);
                    }

                    smsRoute2 = splits1[pick];
                    dest2 = splits2[pick];
                    desc2 = splits3[pick];
                }

                // Route 2 is built the same way as route 1 and reports route number 2.
                index = smsRoute2.indexOf(124);
                boolean hasXPrefix2 = dest2.toUpperCase().startsWith("X");
                if (hasXPrefix2) {
                    smsRoute2 = smsRoute2.substring(0, index);
                } else if (useShortCode2) {
                    smsRoute2 = new StringBuffer().append(smsRoute2.substring(0, index))
                            .append(encodeBase62Id(cpCode, gameCode, smsRoute2.substring(index + 1))).toString();
                } else {
                    smsRoute2 = new StringBuffer().append(smsRoute2.substring(0, index)).append(cpCode)
                            .append(gameCode).append(actionId)
                            .append(modelId).append(smsRoute2.substring(index + 1)).toString();
                }

                return new String[]{hasXPrefix2 ? dest2.substring(1) : dest2, smsRoute2, "2", desc2, hasXPrefix2 ? "true" : "false"};
            }
        } catch (IOException e) {
            // Only read failures are caught; the IllegalArgumentException above and runtime errors
            // pass through unchanged.
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }

    public static OrderInfo createOrder(String cpCode, String gameCode, String actionId, String modelId, String amount) {
        // The caller's action and model ids are not used; fixed defaults are sent instead.
        String modelCode = null;
        String actionCode = null;
        // Vendor and game ids must be exactly three characters that Integer.parseInt accepts.
        if (cpCode != null && gameCode != null && cpCode.length() == 3 && gameCode.length() == 3 && isNumeric(cpCode) && isNumeric(gameCode)) {
            if (actionCode != null && (actionCode.length() != 2 || !isNumeric(actionCode))) {
                throw new IllegalArgumentException("无效动作ID！");
            } else if (modelCode != null && (modelCode.length() != 3 || !isNumeric(modelCode))) {
                throw new IllegalArgumentException("无效机型ID！");
            } else if (amount != null && amount.length() <= 2 && isNumeric(amount)) {
                int totalAmount;
                if ((totalAmount = Integer.parseInt(amount)) % 2 != 0) {
                    throw new IllegalArgumentException("无效计费金额！");
                } else {
                    OrderInfo order = new OrderInfo();
                    String defaultModelId = "000";
                    String defaultActionId = "00";
                    String[] routes = buildSmsRoute(cpCode, gameCode, defaultActionId, defaultModelId);
                    int count = Integer.parseInt(routes[2]);
                    order.setDestination(routes[0]);
                    order.setRoute(routes[1]);
                    order.setCount(count);
                    order.setDescription(routes[3]);
                    // Amount 10 through route 2 gives count 2 and total 5.
                    order.setTotal(totalAmount / count);
                    if (routes[4].equals("true")) {
                        String[] freeRoutes = buildFreeRoute(cpCode, gameCode, defaultActionId, defaultModelId, amount);
                        order.setSecondaryDestination(freeRoutes[0]);
                        order.setSecondaryRoute(freeRoutes[1]);
                    }

                    return order;
                }
            } else {
                throw new IllegalArgumentException("无效计费金额！");
            }
        } else {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
    }

    /**
     * Accepts whatever Integer.parseInt accepts, so '-12' counts as a three-character number.
     */
    private static boolean isNumeric(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String readConfig() throws IOException {
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;

        try {
            stream = (new Object()).getClass().getResourceAsStream("/dcn.bin");
            byte[] chunk = new byte[512];

            int read;
            // Reading stops at end of stream or a zero-length read.
            while ((read = stream.read(chunk)) > 0) {
                buffer.append(new String(chunk, 0, read, "UTF-8"));
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        // Carriage returns become spaces, which trim removes in findConfigValue, so CRLF and LF
        // files read alike.
        return buffer.toString().replace('\r', ' ');
    }

    // Returns the text after ':' on the first line starting with the key.
    private static String findConfigValue(String config, String key) {
        // Only text that ends in '\n' is looked at; text after the last newline is not searched.
        int idx = config.indexOf("\n");
        int linePos = 0;

            while (idx > 0) {
                String line = config.substring(linePos, idx);
                if ((line = line.trim()).startsWith(key)) {
                    // If the line has no ':', indexOf gives -1 and the whole trimmed line is
                    // returned.
                    return line.substring(line.indexOf(':') + 1);
                }
                linePos = idx + 1;
                idx = config.indexOf("\n", linePos);
            }

        return null;
    }

    private static String[] splitString(String input, String delimiter) {
        Vector parts = new Vector();
        int delimiterLength = delimiter.length();

        int start;
        int end;
        // Each delimiter closes one part, empty parts included, and the text after the last one is
        // added even when empty: 'a;;b' gives a, '', b and 'a;' gives a, ''.
        for (start = 0; input.indexOf(delimiter, start) >= start; start = end + delimiterLength) {
            int found = input.indexOf(delimiter, start);
            if (found == start) {
                parts.addElement("");
            } else {
                parts.addElement(input.substring(start, found));
            }

            end = found;
        }

        if (start < input.length()) {
            parts.addElement(input.substring(start));
        } else {
            parts.addElement("");
        }

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String decodeString(String input) {
        byte ch = 0;
        // The last character is dropped before decoding.
        byte[] data = (input = input.substring(0, input.length() - 1)).getBytes();
        byte[] res = new byte[data.length];

        for (int idx = 0; idx < data.length; ++idx) {
            ch = data[idx];
            // Digits and capital letters rotate back by three within their ranges, wrapping: '3'
            // becomes '0', '1' becomes '8', 'D' becomes 'A' and 'B' becomes 'Y'; other bytes are
            // copied.
            if (ch >= 48 && ch <= 57) {
                ch += (byte) ((ch <= 50) ? 7 : -3);
            } else if (ch >= 65 && ch <= 90) {
                ch += (byte) ((ch <= 67) ? '\u0017' : -3);
            }

            res[idx] = ch;
        }

        return new String(res);
    }

    // Encodes the joined ids as five base-62 digits, padded with '0'.
    private static String encodeBase62Id(String cpCode, String gameCode, String channel) {
        // The joined digits must fit an int; a longer number fails in parseInt with
        // NumberFormatException before the range check.
        int id = Integer.parseInt(new StringBuffer().append(cpCode).append(gameCode).append(channel).toString());
        // 916132831 is 62^5 - 1, the largest value five base-62 digits can hold.
        if (id > 916132831) {
            throw new IllegalArgumentException(new StringBuffer("cpId:").append(cpCode).append("gameId:")
                    .append(gameCode).append("channelId:").append(channel).append(", too large! unsupports!@_@").toString());
        } else {
            int code;
            byte ch;
            byte[] buf = new byte[200];
            int index = 0;

            do {
                // 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z', lowest digit first
                // into buf.
                if ((code = id % 62) >= 10 && code < 36) {
                    ch = (byte) (code - 10 + 65);
                } else if (code >= 36 && code < 62) {
                    ch = (byte) (code - 36 + 97);
                } else {
                    ch = (byte) (code + 48);
                }

                buf[index++] = ch;
                if (id < 62) {
                    break;
                }

                // For 63: 63 % 62 = 1 gives '1', then (63 - 1) / 62 = 1 gives '1' and stops, so
                // the result is '11', padded to '00011'.
                id = (id - code) / 62;
            } while (true);

            // Drops buf's unused zero bytes and puts the highest digit first.
            String result = new String(filterAndReverse(buf));
            int padding = 5 - result.length();
            if (padding == 0) {
                return result;
            } else {
                StringBuffer sb = new StringBuffer();

                for (int idx = 0; idx < padding; ++idx) {
                    sb.append('0');
                }

                sb.append(result);
                return sb.toString();
            }
        }
    }

    /**
     * Reverses the array and keeps its last positiveCount bytes, which matches the input's
     * positive bytes when they form a leading run as encodeBase62Id writes them; ['1','2',0,0]
     * gives ['2','1'].
     */
    private static byte[] filterAndReverse(byte[] input) {
        byte[] temp = new byte[input.length];
        int positiveCount = 0;

        for (int idx = 0; idx < input.length; ++idx) {
            byte ch;
            if ((ch = input[idx]) > 0) {
                ++positiveCount;
            }

            temp[input.length - idx - 1] = ch;
        }

        byte[] res = new byte[positiveCount];

        for (int idx = 0; idx < positiveCount; ++idx) {
            res[idx] = temp[temp.length - positiveCount + idx];
        }

        return res;
    }
}
