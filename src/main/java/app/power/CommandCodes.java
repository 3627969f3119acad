/*
 * Holds fixed protocol values as shared static constants: boxed Short codes, lookup maps keyed by
 * such codes, and two-byte arrays. Nothing here runs beyond class initialisation, which fills the
 * fields in textual order, so each field initialised at its declaration is set before the static
 * block runs, and shortCodeMap and the SEQ arrays are set inside it. Because the codes are boxed
 * objects and the sequences are arrays, how they are compared matters, as noted below.
 */
package app.power;

import java.util.HashMap;

public class CommandCodes
{
    /**
     * The (short) cast keeps only the low 16 bits, so 65535 is stored as -1; every code from
     * 0x8000 up turns negative the same way, e.g. CODE_8010 holds -32752.
     */
    public static final Short CODE_FFFF = Short.valueOf((short) 65535);
    /**
     * Same object as CODE_FFFF, so even == between these two is true; compare any other pair with
     * equals.
     */
    public static final Short CODE_FFFF_COPY = CODE_FFFF;
    public static final Short CODE_FFF0 = Short.valueOf((short) 65520);
    public static final Short CODE_FFF1 = Short.valueOf((short) 65521);
    public static final Short CODE_FFF2 = Short.valueOf((short) 65522);
    public static final Short CODE_FFF3 = Short.valueOf((short) 65523);
    /**
     * Short.valueOf caches only -128 to 127, and many codes here fall outside that range
     * (CODE_00F7 is 247, CODE_8010 is -32752), so two Short objects with equal values need not be
     * the same object and == between them can be false; use equals or compare unboxed values.
     */
    public static final Short CODE_00F7 = Short.valueOf((short) 247);
    public static final Short CODE_0083 = Short.valueOf((short) 131);
    public static final Short CODE_0082 = Short.valueOf((short) 130);
    public static final Short CODE_0087 = Short.valueOf((short) 135);
    public static final Short CODE_0081 = Short.valueOf((short) 129);
    public static final Short CODE_0080 = Short.valueOf((short) 128);
    public static final Short CODE_008F = Short.valueOf((short) 143);
    public static final Short CODE_008E = Short.valueOf((short) 142);
    public static final Short CODE_00F4 = Short.valueOf((short) 244);
    public static final Short CODE_00F1 = Short.valueOf((short) 241);
    public static final Short CODE_8010 = Short.valueOf((short) 32784);
    public static final Short CODE_8011 = Short.valueOf((short) 32785);
    public static final Short CODE_8012 = Short.valueOf((short) 32786);
    public static final Short CODE_8013 = Short.valueOf((short) 32787);
    public static final Short CODE_8014 = Short.valueOf((short) 32788);
    public static final Short CODE_00F2 = Short.valueOf((short) 242);
    public static final Short CODE_80F3 = Short.valueOf((short) 33011);
    public static final Short CODE_8000 = Short.valueOf((short) 32768);
    public static final Short CODE_8001 = Short.valueOf((short) 32769);
    public static final Short CODE_8002 = Short.valueOf((short) 32770);
    public static final Short CODE_0020 = Short.valueOf((short) 32);
    public static final Short CODE_0021 = Short.valueOf((short) 33);
    public static final Short CODE_0022 = Short.valueOf((short) 34);
    public static final Short CODE_0030 = Short.valueOf((short) 48);
    public static final Short CODE_803C = Short.valueOf((short) 32828);
    public static final Short CODE_8039 = Short.valueOf((short) 32825);
    public static final Short CODE_0070 = Short.valueOf((short) 112);
    public static final Short CODE_0071 = Short.valueOf((short) 113);
    public static final Short CODE_00F6 = Short.valueOf((short) 246);
    public static final Short CODE_0050 = Short.valueOf((short) 80);
    public static final Short CODE_0051 = Short.valueOf((short) 81);
    public static final Short CODE_8031 = Short.valueOf((short) 32817);
    public static final Short CODE_803B = Short.valueOf((short) 32827);
    public static final Short CODE_8036 = Short.valueOf((short) 32822);
    public static final Short CODE_8037 = Short.valueOf((short) 32823);
    public static final Short CODE_803D = Short.valueOf((short) 32829);
    public static final Short CODE_803A = Short.valueOf((short) 32826);
    public static final Short CODE_8038 = Short.valueOf((short) 32824);
    public static final Short CODE_8062 = Short.valueOf((short) 32866);
    public static final Short CODE_8061 = Short.valueOf((short) 32865);
    public static final Short CODE_8063 = Short.valueOf((short) 32867);
    public static final Short CODE_8065 = Short.valueOf((short) 32869);
    public static final Short CODE_8066 = Short.valueOf((short) 32870);
    public static final Short CODE_8064 = Short.valueOf((short) 32868);
    public static final Short CODE_8040 = Short.valueOf((short) 32832);
    public static final Short CODE_8041 = Short.valueOf((short) 32833);
    public static final Short CODE_0092 = Short.valueOf((short) 146);
    public static final Short CODE_00C0 = Short.valueOf((short) 192);
    public static final Short CODE_00C2 = Short.valueOf((short) 194);
    public static final Short CODE_00C3 = Short.valueOf((short) 195);
    public static final Short CODE_00B0 = Short.valueOf((short) 176);
    public static final Short CODE_00B3 = Short.valueOf((short) 179);
    public static final Short CODE_00FF = Short.valueOf((short) 255);
    public static final Short CODE_00F5 = Short.valueOf((short) 245);
    public static final Short CODE_00E0 = Short.valueOf((short) 224);
    public static final Short CODE_8032 = Short.valueOf((short) 32818);
    public static final Short CODE_8033 = Short.valueOf((short) 32819);
    public static final Short CODE_8045 = Short.valueOf((short) 32837);
    public static final Short CODE_809A = Short.valueOf((short) 32922);
    public static final Short CODE_809B = Short.valueOf((short) 32923);
    public static final Short CODE_809E = Short.valueOf((short) 32926);
    /**
     * The codes below have no value in the code base; each was given one that no other code has.
     */
    public static final Short CODE_VALUE = Short.valueOf((short) 33024);
    /**
     * These run on consecutively from CODE_VALUE's 33024 (0x8100) up to 33029, all negative after
     * the cast.
     */
    public static final Short CODE_COUNT = Short.valueOf((short) 33025);
    public static final Short CODE_TOTAL = Short.valueOf((short) 33026);
    public static final Short CODE_DURATION = Short.valueOf((short) 33027);
    public static final Short CODE_SIGNED = Short.valueOf((short) 33028);
    public static final Short CODE_ENUM = Short.valueOf((short) 33029);
    /**
     * The UNIT_ values start a separate run at 33040 (0x8110), so none of them equals any CODE_
     * value above.
     */
    public static final Short UNIT_PULSE_WIDTH = Short.valueOf((short) 33040);
    public static final Short UNIT_RUN_TIME = Short.valueOf((short) 33041);
    public static final Short UNIT_ANGLE = Short.valueOf((short) 33042);
    public static final Short UNIT_FREQUENCY = Short.valueOf((short) 33043);
    public static final Short UNIT_REACTIVE_ENERGY = Short.valueOf((short) 33044);
    public static final Short UNIT_POWER_DEMAND = Short.valueOf((short) 33045);
    public static final Short UNIT_CURRENT_DEMAND = Short.valueOf((short) 33046);
    /**
     * The trailing braces make this an anonymous HashMap subclass with no initialiser block, so
     * the map starts empty; it is public, static and not final, so any code can fill or replace
     * it.
     */
    public static HashMap<Integer, Integer> intCodeMap = new HashMap<Integer, Integer>()
    {
    };
    /**
     * Built the same way as intCodeMap and likewise empty when the class loads.
     */
    public static HashMap<Integer, Integer> intCodeAltMap = new HashMap<Integer, Integer>()
    {
    };
    /**
     * Assigned in the static block below; keys are Short, so a lookup must pass a Short: get with
     * an Integer 0 finds nothing even though a Short 0 key exists.
     */
    public static HashMap<Short, Integer> shortCodeMap;
    /**
     * Declared final without a value, so Java requires the static block to assign each SEQ array
     * exactly once.
     */
    public static final byte[] SEQ_0;
    public static final byte[] SEQ_1;
    public static final byte[] SEQ_2;
    public static final byte[] SEQ_3;
    public static final byte[] SEQ_4;
    public static final byte[] SEQ_5;
    public static final byte[] SEQ_6;
    public static final byte[] SEQ_7;
    public static final byte[] SEQ_8;
    public static final byte[] SEQ_9;
    public static final byte[] SEQ_10;
    public static final byte[] SEQ_11;
    public static final byte[] SEQ_12;
    public static final byte[] SEQ_13;
    public static final byte[] SEQ_14;
    public static final byte[] SEQ_15;
    public static final byte[] SEQ_16;
    public static final byte[] SEQ_17;
    public static final byte[] SEQ_18;
    public static final byte[] SEQ_19;
    public static final byte[] SEQ_20;
    public static final byte[] SEQ_21;
    public static final byte[] SEQ_22;
    public static final byte[] SEQ_23;
    public static final byte[] SEQ_24;
    public static final byte[] SEQ_25;
    public static final byte[] SEQ_26;
    public static final byte[] SEQ_27;
    public static final byte[] SEQ_28;
    public static final byte[] SEQ_29;
    public static final byte[] SEQ_30;
    /**
     * Holds the same two bytes as SEQ_29 but is a separate array, so == between them is false
     * while Arrays.equals is true.
     */
    public static final byte[] SEQ_29_ALT;
    public static final byte[] SEQ_31;
    public static final byte[] SEQ_32;
    /**
     * Reply codes with no value in the code base; each was given one above SEQ_32.
     */
    public static final byte[] ERR_FORMAT = new byte[] { 0, 33 };
    /**
     * ERR_FORMAT through RESULT_NO_PANEL are set at declaration, before the static block runs, and
     * each has the same {0, n} shape as the SEQ arrays, with n from 33 to 40.
     */
    public static final byte[] ERR_NO_DEVICE = new byte[] { 0, 34 };
    public static final byte[] ERR_OUT_OF_RANGE = new byte[] { 0, 35 };
    public static final byte[] ERR_EXCEPTION = new byte[] { 0, 36 };
    public static final byte[] RESULT_UNSUPPORTED = new byte[] { 0, 37 };
    public static final byte[] RESULT_BAD_LENGTH = new byte[] { 0, 38 };
    public static final byte[] RESULT_CTRL_FAIL = new byte[] { 0, 39 };
    public static final byte[] RESULT_NO_PANEL = new byte[] { 0, 40 };

    /**
     * Runs once on first use of the class, after the initialisers written above it, and assigns
     * every blank final field.
     */
    static
    {
         // Another anonymous HashMap subclass, whose instance initialiser block makes the put
         // calls during construction, so the map is complete before it is assigned.
         shortCodeMap = new HashMap<Short, Integer>()
        {
            {
                put(Short.valueOf((short) 0), Integer.valueOf(1));
                put(Short.valueOf((short) 2), Integer.valueOf(2));
                put(Short.valueOf((short) 256), Integer.valueOf(3));
                put(Short.valueOf((short) 258), Integer.valueOf(4));
                // Two keys map to 0, so a result of 0 alone does not tell 771 and 772 apart; a key
                // that is absent gives null rather than 0.
                put(Short.valueOf((short) 771), Integer.valueOf(0));
                put(Short.valueOf((short) 772), Integer.valueOf(0));
            }
        };
        // Each SEQ_n array is {0, n}: a zero high byte then n, so reading it as a big-endian short
        // gives n, e.g. ByteUtils.bytesToShort(SEQ_12) is 12.
        SEQ_0 = new byte[] { 0, 0 };
        SEQ_1 = new byte[] { 0, 1 };
        SEQ_2 = new byte[] { 0, 2 };
        SEQ_3 = new byte[] { 0, 3 };
        SEQ_4 = new byte[] { 0, 4 };
        SEQ_5 = new byte[] { 0, 5 };
        SEQ_6 = new byte[] { 0, 6 };
        SEQ_7 = new byte[] { 0, 7 };
        SEQ_8 = new byte[] { 0, 8 };
        SEQ_9 = new byte[] { 0, 9 };
        SEQ_10 = new byte[] { 0, 10 };
        SEQ_11 = new byte[] { 0, 11 };
        SEQ_12 = new byte[] { 0, 12 };
        SEQ_13 = new byte[] { 0, 13 };
        SEQ_14 = new byte[] { 0, 14 };
        SEQ_15 = new byte[] { 0, 15 };
        SEQ_16 = new byte[] { 0, 16 };
        SEQ_17 = new byte[] { 0, 17 };
        SEQ_18 = new byte[] { 0, 18 };
        SEQ_19 = new byte[] { 0, 19 };
        SEQ_20 = new byte[] { 0, 20 };
        SEQ_21 = new byte[] { 0, 21 };
        SEQ_22 = new byte[] { 0, 22 };
        SEQ_23 = new byte[] { 0, 23 };
        SEQ_24 = new byte[] { 0, 24 };
        SEQ_25 = new byte[] { 0, 25 };
        SEQ_26 = new byte[] { 0, 26 };
        SEQ_27 = new byte[] { 0, 27 };
        SEQ_28 = new byte[] { 0, 28 };
        SEQ_29 = new byte[] { 0, 29 };
        SEQ_30 = new byte[] { 0, 30 };
        SEQ_29_ALT = new byte[] { 0, 29 };
        SEQ_31 = new byte[] { 0, 31 };
        SEQ_32 = new byte[] { 0, 32 };
    }
}
