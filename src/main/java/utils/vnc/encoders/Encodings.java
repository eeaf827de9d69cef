package utils.vnc.encoders;

public class Encodings
{
    //ZRLE, Zlib, RRE, CopyRect, Raw
    public static final int[] ALL_ENCODINGS_ORDERED = {16, 6, 4, 2, 0};
}
