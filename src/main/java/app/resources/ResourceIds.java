/*
 * Holds a fixed catalogue of int arrays, each a public static final field that other code reads by
 * name and index; there are no methods, so nothing here runs beyond building the arrays. Every
 * non-empty array lists its values in strictly ascending order, with no value repeated inside one
 * array, and every value is a positive int, so signed and unsigned ordering agree. Many values
 * recur across arrays, and some arrays equal or begin like others, yet each field is its own array
 * object. Five arrays hold no elements at all.
 */
package app.resources;

/**
 * Final, so it cannot be subclassed; with no constructor written, Java supplies a public
 * no-argument one, but an instance carries nothing because every field is static. All arrays are
 * created together when the class is first initialized, which the first read of any of these
 * fields triggers, since array fields are not compile-time constants and are not inlined into
 * reading code.
 */
public final class ResourceIds {

    /**
     * Twenty-nine values at indices 0 to 28, running from 0x7f040042 at index 0 to 0x7f040432 at
     * index 28. final fixes only the reference, so an element write such as resourceIdSet001[0] =
     * 0 changes the one shared array for every reader. Inserting a value shifts every later index
     * by one, so a read of a fixed position, say index 9 (0x7f04013d today), would return a
     * different value.
     */
    public static final int[] resourceIdSet001 = new int[]{
            0x7f040042, 0x7f040049, 0x7f04004a, 0x7f040111, 0x7f040112, 0x7f040113,
            0x7f040114, 0x7f040115, 0x7f040116, 0x7f04013d, 0x7f04014e, 0x7f04014f,
            0x7f04016e, 0x7f0401d7, 0x7f0401de, 0x7f0401e5, 0x7f0401e6, 0x7f0401ea,
            0x7f0401fd, 0x7f040212, 0x7f04028c, 0x7f0402f3, 0x7f040323, 0x7f04032a,
            0x7f04032b, 0x7f040393, 0x7f040397, 0x7f040425, 0x7f040432
    };

    /**
     * One element, so 0 is the only valid index and reading index 1 throws
     * ArrayIndexOutOfBoundsException. The same value opens resourceIdSet046, resourceIdSet076 and
     * resourceIdSet110, but those are separate arrays, so writing an element here leaves them
     * untouched.
     */
    public static final int[] resourceIdSet002 = new int[]{
            0x010100b3
    };

    /**
     * Its one value also opens resourceIdSet027 and occurs in resourceIdSet039, resourceIdSet040,
     * resourceIdSet043, resourceIdSet044, resourceIdSet141 and resourceIdSet144.
     */
    public static final int[] resourceIdSet003 = new int[]{
            0x0101013f
    };

    /**
     * Length 0: a for-each loop over it runs no iterations and any indexed read throws
     * ArrayIndexOutOfBoundsException, so code that takes element 0 of an arbitrary set must check
     * length first.
     */
    public static final int[] resourceIdSet004 = new int[]{
            // no resource IDs
    };

    /**
     * Five of its six values (0x7f040042, 0x7f040049, 0x7f0401d7, 0x7f040397, 0x7f040432) also
     * occur in resourceIdSet001; 0x7f0400d1 at index 2 is the one that does not. Sharing values
     * does not link the arrays.
     */
    public static final int[] resourceIdSet005 = new int[]{
            0x7f040042, 0x7f040049, 0x7f0400d1, 0x7f0401d7, 0x7f040397, 0x7f040432
    };

    public static final int[] resourceIdSet006 = new int[]{
            0x7f040184, 0x7f040203
    };

    /**
     * Index 0 is the only value below 0x7f000000; indices 1 to 7 all start with 0x7f04, and
     * ascending order holds across that jump because both groups are positive.
     */
    public static final int[] resourceIdSet007 = new int[]{
            0x010100f2, 0x7f04007f, 0x7f040080, 0x7f040281,
            0x7f040282, 0x7f0402ef, 0x7f040364, 0x7f040368
    };

    /**
     * Equal element by element to resourceIdSet131 yet a distinct object, so resourceIdSet008 ==
     * resourceIdSet131 is false while java.util.Arrays.equals on the pair returns true; a write to
     * one is not seen through the other.
     */
    public static final int[] resourceIdSet008 = new int[]{
            0x0101011c, 0x01010194, 0x01010195,
            0x01010196, 0x0101030c, 0x0101030d
    };

    /**
     * The value at index 1 is the whole content of resourceIdSet132 and index 0 of
     * resourceIdSet010; 0x010100d0 at index 0 also appears in resourceIdSet060, resourceIdSet096
     * and resourceIdSet130.
     */
    public static final int[] resourceIdSet009 = new int[]{
            0x010100d0, 0x01010199
    };

    /**
     * Index 0 repeats the last value of resourceIdSet009; the other three run consecutively from
     * 0x0101044a - 1 up to 0x0101044b, that is 0x01010449, 0x0101044a, 0x0101044b.
     */
    public static final int[] resourceIdSet010 = new int[]{
            0x01010199, 0x01010449,
            0x0101044a, 0x0101044b
    };

    /**
     * Three values below 0x7f000000 come before five 0x7f04 values; 0x7f04016e at index 3 also
     * appears in resourceIdSet001, resourceIdSet022, resourceIdSet050, resourceIdSet052,
     * resourceIdSet054, resourceIdSet083, resourceIdSet108, resourceIdSet110 and resourceIdSet128.
     */
    public static final int[] resourceIdSet011 = new int[]{
            0x010100d4, 0x0101048f, 0x01010540,
            0x7f04016e, 0x7f040186, 0x7f040277, 0x7f040278, 0x7f040389
    };

    /**
     * Four values; the gap at 0x7f040385 between indices 1 and 2 is filled by that value in
     * resourceIdSet087.
     */
    public static final int[] resourceIdSet012 = new int[]{
            0x7f040383, 0x7f040384, 0x7f040386, 0x7f040387
    };

    /**
     * Three consecutive values, so index i holds 0x7f040273 + i; index 2 is 0x7f040275.
     */
    public static final int[] resourceIdSet013 = new int[]{
            0x7f040273, 0x7f040274, 0x7f040275
    };

    /**
     * A second empty array, distinct from resourceIdSet004, so == between the two is false
     * although both have length 0 and Arrays.equals returns true.
     */
    public static final int[] resourceIdSet014 = new int[]{
            // no resource IDs
    };

    public static final int[] resourceIdSet015 = new int[]{
            0x01010119, 0x7f04037a, 0x7f040423, 0x7f040424
    };

    public static final int[] resourceIdSet016 = new int[]{
            0x01010142, 0x7f04041f, 0x7f040420, 0x7f040421
    };

    /**
     * All seven values lie below 0x7f000000; 0x01010034 at index 0 also opens resourceIdSet018,
     * resourceIdSet030, resourceIdSet093, resourceIdSet142 and resourceIdSet144.
     */
    public static final int[] resourceIdSet017 = new int[]{
            0x01010034, 0x0101016d, 0x0101016e,
            0x0101016f, 0x01010170, 0x01010392,
            0x01010393
    };

    /**
     * Twenty-two values at indices 0 to 21, from 0x01010034 at index 0 to 0x7f0403f7 at index 21;
     * its last four 0x7f04 values are not contiguous here but all reappear in resourceIdSet138.
     */
    public static final int[] resourceIdSet018 = new int[]{
            0x01010034, 0x7f04003c, 0x7f04003d, 0x7f04003e, 0x7f04003f, 0x7f040040,
            0x7f04015b, 0x7f04015c, 0x7f04015d, 0x7f04015e, 0x7f040160, 0x7f040161,
            0x7f040162, 0x7f040163, 0x7f040172, 0x7f0401a3, 0x7f0401c2, 0x7f0401cb,
            0x7f04022c, 0x7f04027a, 0x7f0403c0, 0x7f0403f7
    };

    /**
     * One hundred twenty-seven values at indices 0 to 126, ending with 0x7f04046f. The run from
     * 0x7f040002 skips 0x7f04000f, which appears in resourceIdSet097, and skips 0x7f040023 to
     * 0x7f040025, two of which appear in resourceIdSet097 and one in resourceIdSet128.
     */
    public static final int[] resourceIdSet019 = new int[]{
            0x01010057, 0x010100ae, 0x7f040002,
            0x7f040003, 0x7f040004, 0x7f040005, 0x7f040006, 0x7f040007, 0x7f040008,
            0x7f040009, 0x7f04000a, 0x7f04000b, 0x7f04000c, 0x7f04000d,
            0x7f04000e, 0x7f040010, 0x7f040011, 0x7f040012, 0x7f040013,
            0x7f040014, 0x7f040015, 0x7f040016, 0x7f040017, 0x7f040018, 0x7f040019,
            0x7f04001a, 0x7f04001b, 0x7f04001c, 0x7f04001d, 0x7f04001e, 0x7f04001f,
            0x7f040020, 0x7f040021, 0x7f040022, 0x7f040026, 0x7f040027, 0x7f040028,
            0x7f040029, 0x7f04002a, 0x7f04003b, 0x7f040066, 0x7f040078, 0x7f040079,
            0x7f04007a, 0x7f04007b, 0x7f04007c, 0x7f040082, 0x7f040083, 0x7f04009d,
            0x7f0400a7, 0x7f0400df, 0x7f0400e0, 0x7f0400e1, 0x7f0400e3, 0x7f0400e4,
            0x7f0400e5, 0x7f0400e6, 0x7f0400f7, 0x7f0400f9, 0x7f040104, 0x7f040120,
            0x7f04014b, 0x7f04014c, 0x7f04014d, 0x7f040151, 0x7f040156, 0x7f040167,
            0x7f040168, 0x7f04016b, 0x7f04016c, 0x7f04016d, 0x7f0401e5, 0x7f0401f7,
            0x7f04027d, 0x7f04027e, 0x7f04027f, 0x7f040280, 0x7f040283, 0x7f040284,
            0x7f040285, 0x7f040286, 0x7f040287, 0x7f040288, 0x7f040289, 0x7f04028a,
            0x7f04028b, 0x7f04030c, 0x7f04030d, 0x7f04030e, 0x7f040322, 0x7f040324,
            0x7f040332, 0x7f040334, 0x7f040335, 0x7f040336, 0x7f04034d, 0x7f04034e,
            0x7f04034f, 0x7f040350, 0x7f040372, 0x7f040373, 0x7f04039e, 0x7f0403d7,
            0x7f0403d9, 0x7f0403da, 0x7f0403db, 0x7f0403dd, 0x7f0403de, 0x7f0403df,
            0x7f0403e0, 0x7f0403eb, 0x7f0403ec, 0x7f040434, 0x7f040435, 0x7f040437,
            0x7f040438, 0x7f040458, 0x7f040466, 0x7f040467, 0x7f040468, 0x7f040469,
            0x7f04046a, 0x7f04046b, 0x7f04046c, 0x7f04046d, 0x7f04046e, 0x7f04046f
    };

    /**
     * Twelve values; 0x7f040043 at index 0 fills the gap between 0x7f040042 and 0x7f040049 in
     * resourceIdSet001.
     */
    public static final int[] resourceIdSet020 = new int[]{
            0x7f040043, 0x7f04004d, 0x7f04004e, 0x7f040050, 0x7f040051, 0x7f040052,
            0x7f0401e7, 0x7f0401e8, 0x7f0402bc, 0x7f0402f9, 0x7f040456, 0x7f040457
    };

    /**
     * Nine values; 0x7f040440 at index 7 also appears in resourceIdSet126.
     */
    public static final int[] resourceIdSet021 = new int[]{
            0x01010139, 0x7f0401dc, 0x7f0401fe, 0x7f0402c8,
            0x7f04035a, 0x7f04035d, 0x7f040440, 0x7f040443, 0x7f040445
    };

    /**
     * Its last three values, 0x7f040305, 0x7f040307 and 0x7f040308, also appear together in
     * resourceIdSet024 and resourceIdSet065.
     */
    public static final int[] resourceIdSet022 = new int[]{
            0x7f04004b, 0x7f04016e, 0x7f040197, 0x7f040198, 0x7f040199, 0x7f04019a,
            0x7f04019b, 0x7f0401df, 0x7f0402f2, 0x7f040305, 0x7f040307, 0x7f040308
    };

    public static final int[] resourceIdSet023 = new int[]{
            0x01010140, 0x7f04020c
    };

    /**
     * Twenty-two values at indices 0 to 21. Indices 13 to 19 equal resourceIdSet065 at indices 0
     * to 6, and indices 20 and 21 equal resourceIdSet091, so those two arrays laid end to end
     * match the tail of this one.
     */
    public static final int[] resourceIdSet024 = new int[]{
            0x0101011f, 0x01010120, 0x01010440,
            0x7f04004b, 0x7f040059, 0x7f04005a, 0x7f04005b, 0x7f04005c, 0x7f04005d,
            0x7f04005f, 0x7f040060, 0x7f040061, 0x7f0401d1, 0x7f040291, 0x7f040292,
            0x7f040293, 0x7f040305, 0x7f040307, 0x7f040308, 0x7f04030b, 0x7f040354, 0x7f040357
    };

    /**
     * One element, 0x7f04002b, which sits between the end of the 0x7f040026 to 0x7f04002a run in
     * resourceIdSet019 and the next value there.
     */
    public static final int[] resourceIdSet025 = new int[]{
            0x7f04002b
    };

    public static final int[] resourceIdSet026 = new int[]{
            0x7f040331, 0x7f040359
    };

    /**
     * Thirteen values; the first two are the contents of resourceIdSet003 and resourceIdSet023
     * combined, and indices 8 to 12 are drawn from the run 0x7f040117 to 0x7f04011d held in
     * resourceIdSet124.
     */
    public static final int[] resourceIdSet027 = new int[]{
            0x0101013f, 0x01010140, 0x7f040086, 0x7f040087, 0x7f040088,
            0x7f04008a, 0x7f04008b, 0x7f04008c, 0x7f040117, 0x7f040118, 0x7f04011a,
            0x7f04011b, 0x7f04011d
    };

    /**
     * Ten consecutive values, so index i holds 0x7f04008e + i; index 4 is 0x7f040092 and index 9
     * is 0x7f040097.
     */
    public static final int[] resourceIdSet028 = new int[]{
            0x7f04008e, 0x7f04008f, 0x7f040090, 0x7f040091, 0x7f040092, 0x7f040093,
            0x7f040094, 0x7f040095, 0x7f040096, 0x7f040097
    };

    public static final int[] resourceIdSet029 = new int[]{
            0x01010108, 0x7f04009a, 0x7f04009b, 0x7f04009c
    };

    /**
     * Forty-two values at indices 0 to 41; 0x7f040354 and 0x7f040357 at indices 37 and 38 form the
     * pair stored alone in resourceIdSet091.
     */
    public static final int[] resourceIdSet030 = new int[]{
            0x01010034, 0x01010095, 0x01010098,
            0x010100ab, 0x0101011f, 0x0101014f,
            0x010101e5, 0x7f0400a0, 0x7f0400a1, 0x7f0400a5, 0x7f0400a6,
            0x7f0400a8, 0x7f0400a9, 0x7f0400aa, 0x7f0400ac, 0x7f0400ad, 0x7f0400ae, 0x7f0400af,
            0x7f0400b0, 0x7f0400b1, 0x7f0400b2, 0x7f0400b7, 0x7f0400b8, 0x7f0400b9, 0x7f0400bb,
            0x7f0400ca, 0x7f0400cb, 0x7f0400cc, 0x7f0400cd, 0x7f0400ce, 0x7f0400cf, 0x7f0400d0,
            0x7f04017c, 0x7f0401dd, 0x7f0401eb, 0x7f0401ef, 0x7f040341, 0x7f040354, 0x7f040357,
            0x7f040360, 0x7f0403ed, 0x7f0403fc
    };

    /**
     * Seven values; 0x7f040351 and 0x7f04036a also form two of the three values of
     * resourceIdSet084.
     */
    public static final int[] resourceIdSet031 = new int[]{
            0x7f04009f, 0x7f0400b3, 0x7f0400b4, 0x7f0400b5, 0x7f040351, 0x7f040369, 0x7f04036a
    };

    public static final int[] resourceIdSet032 = new int[]{
            0x7f0401ff, 0x7f040201, 0x7f040202
    };

    /**
     * Two values only; index 1 is 0x7f0400c9.
     */
    public static final int[] resourceIdSet033 = new int[]{
            0x7f0400c6, 0x7f0400c9
    };

    /**
     * Three values; 0x7f0402b0 at index 1 is the whole content of resourceIdSet116.
     */
    public static final int[] resourceIdSet034 = new int[]{
            0x7f0400c7, 0x7f0402b0, 0x7f040352
    };

    /**
     * Twenty-three values; indices 4 to 11 run consecutively from 0x7f040188 to 0x7f04018f, so
     * within that stretch index i holds 0x7f040184 + i.
     */
    public static final int[] resourceIdSet035 = new int[]{
            0x7f0400d6, 0x7f0400d7, 0x7f0400d8, 0x7f04011e, 0x7f040188, 0x7f040189,
            0x7f04018a, 0x7f04018b, 0x7f04018c, 0x7f04018d, 0x7f04018e, 0x7f04018f,
            0x7f040196, 0x7f0401cd, 0x7f0402c0, 0x7f040348, 0x7f04034a, 0x7f04038a,
            0x7f040425, 0x7f040427, 0x7f040428, 0x7f04042f, 0x7f040433
    };

    public static final int[] resourceIdSet036 = new int[]{
            0x7f040235, 0x7f040236
    };

    /**
     * Five values; 0x010101a5 at index 0 also opens resourceIdSet063 and appears in
     * resourceIdSet107.
     */
    public static final int[] resourceIdSet037 = new int[]{
            0x010101a5, 0x0101031f, 0x01010647, 0x7f04002c, 0x7f040228
    };

    public static final int[] resourceIdSet038 = new int[]{
            0x01010107, 0x7f04007d, 0x7f040084, 0x7f040085
    };

    /**
     * Nearly the same list as resourceIdSet043, but this one keeps 0x7f04010d right after
     * 0x7f04010c and several 0x7f04023a-to-0x7f040240 values that resourceIdSet043 lacks, while
     * resourceIdSet043 adds 0x7f0402eb; the two cannot be swapped without changing what each index
     * returns.
     */
    public static final int[] resourceIdSet039 = new int[]{
            0x010100c4, 0x010100d0, 0x010100dc,
            0x010100f4, 0x010100f5, 0x010100f7,
            0x010100f8, 0x010100f9, 0x010100fa,
            0x0101011f, 0x01010120, 0x0101013f, 0x01010140,
            0x0101031f, 0x01010320, 0x01010321, 0x01010322,
            0x01010323, 0x01010324, 0x01010325, 0x01010326,
            0x01010327, 0x01010328, 0x010103b5, 0x010103b6, 0x010103fa, 0x01010440,
            0x7f040031, 0x7f040032, 0x7f040054, 0x7f040055, 0x7f040056,
            0x7f040099, 0x7f04010c, 0x7f04010d, 0x7f04015a, 0x7f0401ae, 0x7f0401af,
            0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b3, 0x7f0401b4,
            0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8, 0x7f0401b9,
            0x7f0401ba, 0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0,
            0x7f0401d3, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a,
            0x7f04023b, 0x7f04023c, 0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240,
            0x7f040241, 0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245,
            0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b,
            0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251,
            0x7f040252, 0x7f040253, 0x7f040254, 0x7f040255, 0x7f040256, 0x7f040257,
            0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d,
            0x7f04025e, 0x7f04025f, 0x7f040260, 0x7f040261, 0x7f040262, 0x7f040263,
            0x7f040264, 0x7f040266, 0x7f040267, 0x7f040268, 0x7f040269, 0x7f04026a,
            0x7f04026b, 0x7f04026c, 0x7f04026d, 0x7f04026e, 0x7f040271, 0x7f040276,
            0x7f0402e9, 0x7f0402ea, 0x7f040314, 0x7f04031b, 0x7f040320, 0x7f04032c,
            0x7f04032d, 0x7f04032e, 0x7f040448, 0x7f04044a, 0x7f04044c, 0x7f04045d
    };

    /**
     * Close to resourceIdSet039 in its opening values; it holds 0x7f040109, which alone makes up
     * resourceIdSet153, and 0x7f04022f, also present in resourceIdSet104.
     */
    public static final int[] resourceIdSet040 = new int[]{
            0x010100c4, 0x010100d5, 0x010100d6,
            0x010100d7, 0x010100d8, 0x010100d9,
            0x010100dc, 0x010100f4, 0x010100f5,
            0x010100f6, 0x010100f7, 0x010100f8,
            0x010100f9, 0x010100fa, 0x0101011f,
            0x01010120, 0x0101013f, 0x01010140,
            0x010103b3, 0x010103b4, 0x010103b5,
            0x010103b6, 0x01010440, 0x0101053b, 0x0101053c,
            0x7f040054, 0x7f040055, 0x7f040056,
            0x7f040099, 0x7f0400bf, 0x7f0400c0, 0x7f0400c1, 0x7f0400c2,
            0x7f0400c3, 0x7f040109, 0x7f04010c, 0x7f04010d,
            0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1, 0x7f0401b2,
            0x7f0401b3, 0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7,
            0x7f0401b8, 0x7f0401b9, 0x7f0401ba, 0x7f0401bc, 0x7f0401bd, 0x7f0401be,
            0x7f0401bf, 0x7f0401c0, 0x7f0401d3, 0x7f04022f, 0x7f040237,
            0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c, 0x7f04023d,
            0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242,
            0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248,
            0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d,
            0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040252, 0x7f040253,
            0x7f040254, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258,
            0x7f040259, 0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e,
            0x7f04025f, 0x7f040260, 0x7f040261, 0x7f040262, 0x7f040263,
            0x7f040264, 0x7f040266, 0x7f040267, 0x7f040268, 0x7f040269,
            0x7f04026a, 0x7f04026b, 0x7f04026c, 0x7f04026d, 0x7f04026e,
            0x7f040271, 0x7f040272, 0x7f040276
    };

    /**
     * Four consecutive values, so index i holds 0x7f040337 + i; index 3 is 0x7f04033a.
     */
    public static final int[] resourceIdSet041 = new int[]{
            0x7f040337, 0x7f040338, 0x7f040339, 0x7f04033a
    };

    public static final int[] resourceIdSet042 = new int[]{
            0x7f04010f, 0x7f04031f
    };

    /**
     * Drops 0x7f04010d and several values from the 0x7f04023a to 0x7f040245 stretch that
     * resourceIdSet039 keeps, and adds 0x7f0402eb, so positions after the first difference do not
     * line up with resourceIdSet039.
     */
    public static final int[] resourceIdSet043 = new int[]{
            0x010100c4, 0x010100d0, 0x010100dc,
            0x010100f4, 0x010100f5, 0x010100f7,
            0x010100f8, 0x010100f9, 0x010100fa,
            0x0101011f, 0x01010120, 0x0101013f, 0x01010140,
            0x0101031f, 0x01010320, 0x01010321, 0x01010322,
            0x01010323, 0x01010324, 0x01010325, 0x01010326,
            0x01010327, 0x01010328, 0x010103b5, 0x010103b6, 0x010103fa, 0x01010440,
            0x7f040031, 0x7f040032, 0x7f040054, 0x7f040055, 0x7f040056,
            0x7f040099, 0x7f04010c, 0x7f04015a, 0x7f0401ae, 0x7f0401af,
            0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b3, 0x7f0401b4,
            0x7f0401b5, 0x7f0401b6, 0x7f0401b7, 0x7f0401b8, 0x7f0401b9,
            0x7f0401ba, 0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0,
            0x7f0401d3, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023d,
            0x7f040241, 0x7f040242, 0x7f040243, 0x7f040246, 0x7f040247, 0x7f040248,
            0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f04024c, 0x7f04024d,
            0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251, 0x7f040254, 0x7f040259,
            0x7f04025a, 0x7f04025d, 0x7f04025e, 0x7f04025f, 0x7f040260,
            0x7f040261, 0x7f040262, 0x7f040263, 0x7f040264, 0x7f040266, 0x7f040267,
            0x7f040268, 0x7f040269, 0x7f04026a, 0x7f04026b, 0x7f04026c,
            0x7f04026d, 0x7f04026e, 0x7f040271, 0x7f040276, 0x7f0402e9, 0x7f0402ea,
            0x7f0402eb, 0x7f040314, 0x7f04031b, 0x7f040320,
            0x7f04032c, 0x7f04032d, 0x7f04032e, 0x7f040448, 0x7f04044a,
            0x7f04044c, 0x7f04045d
    };

    /**
     * Adds 0x010101b5 and 0x010101b6 between 0x01010140 and 0x0101031f, which the similar
     * resourceIdSet039 and resourceIdSet043 do not have, so its later indices are shifted two
     * places relative to theirs.
     */
    public static final int[] resourceIdSet044 = new int[]{
            0x010100c4, 0x010100d0, 0x010100dc,
            0x010100f4, 0x010100f5, 0x010100f7,
            0x010100f8, 0x010100f9, 0x010100fa,
            0x0101011f, 0x01010120, 0x0101013f, 0x01010140,
            0x010101b5, 0x010101b6, 0x0101031f, 0x01010320,
            0x01010321, 0x01010322, 0x01010323, 0x01010324,
            0x01010325, 0x01010326, 0x01010327, 0x01010328, 0x010103b5,
            0x010103b6, 0x010103fa, 0x01010440, 0x7f040031, 0x7f040032,
            0x7f040054, 0x7f040055, 0x7f040056, 0x7f040099, 0x7f040108,
            0x7f04010c, 0x7f04010d, 0x7f04014a, 0x7f04015a,
            0x7f0401ae, 0x7f0401af, 0x7f0401b0, 0x7f0401b1, 0x7f0401b2, 0x7f0401b3,
            0x7f0401b4, 0x7f0401b5, 0x7f0401b6, 0x7f0401b7,
            0x7f0401b8, 0x7f0401b9, 0x7f0401ba, 0x7f0401bc, 0x7f0401bd,
            0x7f0401be, 0x7f0401bf, 0x7f0401c0, 0x7f0401d3, 0x7f040237,
            0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c,
            0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241,
            0x7f040242, 0x7f040243, 0x7f040244, 0x7f040245, 0x7f040246,
            0x7f040247, 0x7f040248, 0x7f04024a, 0x7f04024b, 0x7f04024c,
            0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251,
            0x7f040252, 0x7f040253, 0x7f040254, 0x7f040255, 0x7f040256,
            0x7f040257, 0x7f040258, 0x7f040259, 0x7f04025a, 0x7f04025b,
            0x7f04025c, 0x7f04025d, 0x7f04025e, 0x7f04025f, 0x7f040261, 0x7f040262,
            0x7f040263, 0x7f040264, 0x7f040266, 0x7f040267,
            0x7f040268, 0x7f040269, 0x7f04026a, 0x7f04026b, 0x7f04026c,
            0x7f04026d, 0x7f04026e, 0x7f040271, 0x7f040276, 0x7f0402e9, 0x7f0402ea,
            0x7f040314, 0x7f04031b, 0x7f040320, 0x7f04032e, 0x7f04044a,
            0x7f04044c
    };

    public static final int[] resourceIdSet045 = new int[]{
            0x7f040227, 0x7f040388
    };

    /**
     * Seven values; index 0 equals the single value of resourceIdSet002.
     */
    public static final int[] resourceIdSet046 = new int[]{
            0x010100b3, 0x7f040232, 0x7f040233, 0x7f040234, 0x7f040265, 0x7f04026f, 0x7f040270
    };

    public static final int[] resourceIdSet047 = new int[]{
            0x7f0401e0, 0x7f04035c, 0x7f04035f, 0x7f040363
    };

    /**
     * Eleven values; 0x7f040137 to 0x7f04013c run consecutively at indices 1 to 6, then 0x7f04013d
     * is skipped, and that value appears in resourceIdSet001.
     */
    public static final int[] resourceIdSet048 = new int[]{
            0x7f040039, 0x7f040137, 0x7f040138, 0x7f040139, 0x7f04013a, 0x7f04013b, 0x7f04013c,
            0x7f04013e, 0x7f04013f, 0x7f040140, 0x7f0402c6
    };

    public static final int[] resourceIdSet049 = new int[]{
            0x7f040037, 0x7f040038, 0x7f040053, 0x7f0400de, 0x7f04015f, 0x7f0401d0, 0x7f040371, 0x7f040413
    };

    /**
     * One element, the value shared with resourceIdSet001 and several other sets listed at
     * resourceIdSet011.
     */
    public static final int[] resourceIdSet050 = new int[]{
            0x7f04016e
    };

    public static final int[] resourceIdSet051 = new int[]{
            0x7f04002f, 0x7f040030, 0x7f0400d3, 0x7f040185, 0x7f0402bd
    };

    public static final int[] resourceIdSet052 = new int[]{
            0x7f0400d5, 0x7f04016e, 0x7f040190, 0x7f0401dd, 0x7f040360, 0x7f040365
    };

    /**
     * Two values; index 0 alone forms resourceIdSet055.
     */
    public static final int[] resourceIdSet053 = new int[]{
            0x7f040057, 0x7f040058
    };

    public static final int[] resourceIdSet054 = new int[]{
            0x0101000e, 0x7f04004b, 0x7f04004c, 0x7f040065, 0x7f04016e, 0x7f04017c, 0x7f04019c,
            0x7f04019d, 0x7f0401dd, 0x7f0401e9, 0x7f0402bf, 0x7f040329, 0x7f040341, 0x7f040354,
            0x7f040357, 0x7f040360, 0x7f040453
    };

    /**
     * Equals the first element of resourceIdSet053, but lengths differ, so Arrays.equals on the
     * two is false while Arrays.copyOf(resourceIdSet053, 1) would equal this array.
     */
    public static final int[] resourceIdSet055 = new int[]{
            0x7f040057
    };

    public static final int[] resourceIdSet056 = new int[]{
            0x7f04021d, 0x7f04027b
    };

    /**
     * Seven consecutive values, so index i holds 0x7f0401c3 + i; the last valid index, 6, gives
     * 0x7f0401c9.
     */
    public static final int[] resourceIdSet057 = new int[]{
            0x7f0401c3, 0x7f0401c4, 0x7f0401c5, 0x7f0401c6, 0x7f0401c7,
            0x7f0401c8, 0x7f0401c9
    };

    public static final int[] resourceIdSet058 = new int[]{
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f0401c1,
            0x7f0401ca, 0x7f0401cb, 0x7f0401cc, 0x7f040451
    };

    public static final int[] resourceIdSet059 = new int[]{
            0x01010109, 0x01010200, 0x7f0401ce
    };

    /**
     * Three values; removing 0x010100d0 at index 1 leaves exactly resourceIdSet061, so index 1
     * here and index 1 there differ.
     */
    public static final int[] resourceIdSet060 = new int[]{
            0x01010003, 0x010100d0, 0x010100d1
    };

    public static final int[] resourceIdSet061 = new int[]{
            0x01010003, 0x010100d1
    };

    /**
     * Twelve values, all below 0x7f000000; the last four run consecutively from 0x01010510 to
     * 0x01010513.
     */
    public static final int[] resourceIdSet062 = new int[]{
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2, 0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
    };

    public static final int[] resourceIdSet063 = new int[]{
            0x010101a5, 0x01010514
    };

    /**
     * Fourteen values; 0x7f0401f8 to 0x7f0401fb at indices 5 to 8 and 0x7f040343 to 0x7f040345 at
     * indices 11 to 13 are consecutive runs.
     */
    public static final int[] resourceIdSet064 = new int[]{
            0x7f04002e, 0x7f040062, 0x7f040077, 0x7f04011f, 0x7f040134, 0x7f0401f8, 0x7f0401f9,
            0x7f0401fa, 0x7f0401fb, 0x7f040303, 0x7f040343, 0x7f040344, 0x7f040345, 0x7f04045f
    };

    /**
     * Seven values that occur contiguously, in this order, at indices 13 to 19 of
     * resourceIdSet024.
     */
    public static final int[] resourceIdSet065 = new int[]{
            0x7f040291, 0x7f040292, 0x7f040293, 0x7f040305, 0x7f040307, 0x7f040308, 0x7f04030b
    };

    /**
     * Nineteen values; the nine consecutive ones from 0x01010320 to 0x01010328 at indices 1 to 9
     * match indices 0 to 8 of resourceIdSet145.
     */
    public static final int[] resourceIdSet066 = new int[]{
            0x0101031f, 0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326,
            0x01010327, 0x01010328, 0x010103fa, 0x01010440, 0x7f040136, 0x7f0401cf, 0x7f0402e9,
            0x7f0402eb, 0x7f040448, 0x7f04044a, 0x7f04044c
    };

    /**
     * Twenty-one values; indices 0 to 15 equal those of resourceIdSet072, then this array holds
     * 0x7f040461 to 0x7f040465 where that one holds 0x7f040460 to 0x7f040464, so index 16 gives
     * 0x7f040461 here and 0x7f040460 there.
     */
    public static final int[] resourceIdSet067 = new int[]{
            0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
            0x010103fa, 0x01010440, 0x7f040136, 0x7f0401cf, 0x7f0402e9, 0x7f0402eb, 0x7f04044a,
            0x7f04044c, 0x7f040461, 0x7f040462, 0x7f040463, 0x7f040464, 0x7f040465
    };

    /**
     * Empty like resourceIdSet004 and resourceIdSet014, each a distinct zero-length object.
     */
    public static final int[] resourceIdSet068 = new int[]{
            // no resource IDs
    };

    public static final int[] resourceIdSet069 = new int[]{
            // no resource IDs
    };

    public static final int[] resourceIdSet070 = new int[]{
            // no resource IDs
    };

    /**
     * Twelve values; 0x7f040316 to 0x7f040319 at indices 7 to 10 form a consecutive run.
     */
    public static final int[] resourceIdSet071 = new int[]{
            0x7f040136, 0x7f04015a, 0x7f0401cf, 0x7f040225, 0x7f0402eb, 0x7f040314, 0x7f040316,
            0x7f040317, 0x7f040318, 0x7f040319, 0x7f04036b, 0x7f04044a
    };

    /**
     * Shares its first sixteen values with resourceIdSet067 and differs only in the last five,
     * shifted down by one value; see the worked index at that array.
     */
    public static final int[] resourceIdSet072 = new int[]{
            0x0101031f, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327, 0x01010328,
            0x010103fa, 0x01010440, 0x7f040136, 0x7f0401cf, 0x7f0402e9, 0x7f0402eb, 0x7f04044a,
            0x7f04044c, 0x7f040460, 0x7f040461, 0x7f040462, 0x7f040463, 0x7f040464
    };

    /**
     * Thirteen values; the last three, 0x7f04045a to 0x7f04045c, are consecutive.
     */
    public static final int[] resourceIdSet073 = new int[]{
            0x7f0401cf, 0x7f0402eb, 0x7f0402ec, 0x7f0402ed, 0x7f0402fb, 0x7f0402fd, 0x7f0402fe,
            0x7f04044e, 0x7f04044f, 0x7f040450, 0x7f04045a, 0x7f04045b, 0x7f04045c
    };

    /**
     * Opens with 0x010100c4, the single value of resourceIdSet150, and shares most of its
     * 0x7f040237-onward stretch with resourceIdSet040, though it skips 0x7f040259.
     */
    public static final int[] resourceIdSet074 = new int[]{
            0x010100c4, 0x010100f4, 0x010100f5, 0x010100f7, 0x010100f8, 0x010100f9, 0x010100fa, 0x010103b5,
            0x010103b6, 0x7f040054, 0x7f040055, 0x7f040056, 0x7f040099, 0x7f04010c, 0x7f04010d,
            0x7f0401d3, 0x7f040237, 0x7f040238, 0x7f040239, 0x7f04023a, 0x7f04023b, 0x7f04023c,
            0x7f04023d, 0x7f04023e, 0x7f04023f, 0x7f040240, 0x7f040241, 0x7f040242, 0x7f040243,
            0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a,
            0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e, 0x7f04024f, 0x7f040250, 0x7f040251,
            0x7f040252, 0x7f040253, 0x7f040254, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258,
            0x7f04025a, 0x7f04025b, 0x7f04025c, 0x7f04025d, 0x7f04025e, 0x7f04025f, 0x7f040260,
            0x7f040261, 0x7f040262, 0x7f040263, 0x7f040264, 0x7f040266, 0x7f040267, 0x7f040268,
            0x7f040269, 0x7f04026a, 0x7f04026b, 0x7f04026c, 0x7f04026d, 0x7f04026e, 0x7f040271,
            0x7f040276, 0x7f0402be, 0x7f0402c2, 0x7f0402c7, 0x7f0402cb
    };

    /**
     * Nine values; 0x01010126 to 0x01010128 at indices 2 to 4 are consecutive.
     */
    public static final int[] resourceIdSet075 = new int[]{
            0x010100af, 0x010100c4, 0x01010126, 0x01010127, 0x01010128, 0x7f04014f, 0x7f040154,
            0x7f0402c3, 0x7f04035e
    };

    /**
     * Four values; index 0 equals resourceIdSet002 and indices 1 and 2 also occur together in
     * resourceIdSet039.
     */
    public static final int[] resourceIdSet076 = new int[]{
            0x010100b3, 0x010100f4, 0x010100f5, 0x01010181
    };

    public static final int[] resourceIdSet077 = new int[]{
            0x7f0401fc, 0x7f040200
    };

    public static final int[] resourceIdSet078 = new int[]{
            0x010102ac, 0x010102ad
    };

    public static final int[] resourceIdSet079 = new int[]{
            0x7f0400bc, 0x7f0401f5, 0x7f0401f6
    };

    /**
     * Four consecutive values, so index i holds 0x7f040044 + i.
     */
    public static final int[] resourceIdSet080 = new int[]{
            0x7f040044, 0x7f040045, 0x7f040046, 0x7f040047
    };

    /**
     * Six consecutive values, so index i holds 0x7f040294 + i; index 5 is 0x7f040299.
     */
    public static final int[] resourceIdSet081 = new int[]{
            0x7f040294, 0x7f040295, 0x7f040296, 0x7f040297, 0x7f040298, 0x7f040299
    };

    public static final int[] resourceIdSet082 = new int[]{
            0x01010220, 0x7f040366, 0x7f040367
    };

    /**
     * Twenty-one values; indices 1 to 4 run consecutively from 0x010101b7 to 0x010101ba, the same
     * four that open resourceIdSet086.
     */
    public static final int[] resourceIdSet083 = new int[]{
            0x010100d4, 0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x010101e5, 0x7f04004b, 0x7f04004c,
            0x7f040127, 0x7f04016e, 0x7f0401ea, 0x7f0401ec, 0x7f0401ed, 0x7f0401ee, 0x7f0401f0,
            0x7f0401f1, 0x7f040341, 0x7f040354, 0x7f040357, 0x7f04038b, 0x7f04038c
    };

    /**
     * Three values, two of which, 0x7f040351 and 0x7f04036a, also appear in resourceIdSet031.
     */
    public static final int[] resourceIdSet084 = new int[]{
            0x7f04009e, 0x7f040351, 0x7f04036a
    };

    public static final int[] resourceIdSet085 = new int[]{
            0x0101020d, 0x7f040141, 0x7f040142, 0x7f040143, 0x7f040144, 0x7f0402f8, 0x7f040333,
            0x7f040470, 0x7f040471, 0x7f040472
    };

    /**
     * Ten values; the first four equal indices 1 to 4 of resourceIdSet083.
     */
    public static final int[] resourceIdSet086 = new int[]{
            0x010101b7, 0x010101b8, 0x010101b9, 0x010101ba, 0x7f04020a, 0x7f040216, 0x7f040217,
            0x7f04021e, 0x7f04021f, 0x7f040223
    };

    public static final int[] resourceIdSet087 = new int[]{
            0x010101e5, 0x7f040089, 0x7f0400a0, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f0400a5,
            0x7f040341, 0x7f040354, 0x7f040357, 0x7f040385, 0x7f04038b, 0x7f04038c
    };

    /**
     * Three values; removing index 1 gives resourceIdSet090 and keeping only the last gives
     * resourceIdSet135, yet the three are independent arrays.
     */
    public static final int[] resourceIdSet088 = new int[]{
            0x7f040084, 0x7f040098, 0x7f040454
    };

    public static final int[] resourceIdSet089 = new int[]{
            0x7f040150, 0x7f040152, 0x7f040153, 0x7f040155, 0x7f04022d
    };

    public static final int[] resourceIdSet090 = new int[]{
            0x7f040084, 0x7f040454
    };

    /**
     * This pair appears side by side in resourceIdSet024, resourceIdSet030, resourceIdSet054,
     * resourceIdSet083, resourceIdSet087, resourceIdSet110, resourceIdSet124 and resourceIdSet141.
     */
    public static final int[] resourceIdSet091 = new int[]{
            0x7f040354, 0x7f040357
    };

    /**
     * Differs from resourceIdSet093 only at index 0; indices 1 and 2 hold the same values in both.
     */
    public static final int[] resourceIdSet092 = new int[]{
            0x010104b6, 0x0101057f, 0x7f04027a
    };

    public static final int[] resourceIdSet093 = new int[]{
            0x01010034, 0x0101057f, 0x7f04027a
    };

    public static final int[] resourceIdSet094 = new int[]{
            0x7f0400c8, 0x7f040226
    };

    public static final int[] resourceIdSet095 = new int[]{
            0x7f04028d, 0x7f04028f, 0x7f0402f2, 0x7f040394, 0x7f040426
    };

    public static final int[] resourceIdSet096 = new int[]{
            0x0101000e, 0x010100d0, 0x01010194, 0x010101de, 0x010101df, 0x010101e0
    };

    /**
     * Twenty-three values; 0x7f04000f at index 13 is the value absent from the consecutive run in
     * resourceIdSet019.
     */
    public static final int[] resourceIdSet097 = new int[]{
            0x01010002, 0x0101000e, 0x010100d0, 0x01010106, 0x01010194, 0x010101de, 0x010101df, 0x010101e1,
            0x010101e2, 0x010101e3, 0x010101e4, 0x010101e5, 0x0101026f, 0x7f04000f, 0x7f040023,
            0x7f040025, 0x7f04002d, 0x7f040110, 0x7f0401f0, 0x7f0401f1, 0x7f0402fa, 0x7f04035b,
            0x7f04043a
    };

    public static final int[] resourceIdSet098 = new int[]{
            0x010100ae, 0x0101012c, 0x0101012d, 0x0101012e, 0x0101012f, 0x01010130,
            0x01010131, 0x7f040328, 0x7f04038d
    };

    /**
     * Six consecutive values, so index i holds 0x7f0402cc + i.
     */
    public static final int[] resourceIdSet099 = new int[]{
            0x7f0402cc, 0x7f0402cd, 0x7f0402ce, 0x7f0402cf, 0x7f0402d0, 0x7f0402d1
    };

    public static final int[] resourceIdSet100 = new int[]{
            0x7f040031, 0x7f040032, 0x7f04015a, 0x7f0402e8, 0x7f0402ea, 0x7f040314, 0x7f04032c,
            0x7f04032d, 0x7f04032e, 0x7f04044a
    };

    /**
     * Eight consecutive values, so index i holds 0x7f0402de + i; index 7 is 0x7f0402e5.
     */
    public static final int[] resourceIdSet101 = new int[]{
            0x7f0402de, 0x7f0402df, 0x7f0402e0, 0x7f0402e1, 0x7f0402e2, 0x7f0402e3, 0x7f0402e4,
            0x7f0402e5
    };

    public static final int[] resourceIdSet102 = new int[]{
            0x7f0402fc, 0x7f0402ff
    };

    /**
     * Twenty-five values; 0x7f0403f8 to 0x7f0403fb and 0x7f0403fd to 0x7f040400 are consecutive
     * runs split by the skipped 0x7f0403fc, which appears in resourceIdSet030.
     */
    public static final int[] resourceIdSet103 = new int[]{
            0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x010100af, 0x0101014f, 0x01010164, 0x010103ac,
            0x01010535, 0x7f040063, 0x7f040064, 0x7f040346, 0x7f0403e6, 0x7f0403e7,
            0x7f0403e8, 0x7f0403e9, 0x7f0403ea, 0x7f0403f8, 0x7f0403f9, 0x7f0403fa, 0x7f0403fb,
            0x7f0403fd, 0x7f0403fe, 0x7f0403ff, 0x7f040400
    };

    public static final int[] resourceIdSet104 = new int[]{
            0x7f040035, 0x7f040135, 0x7f04022f, 0x7f0402d2, 0x7f0402e9, 0x7f040361
    };

    public static final int[] resourceIdSet105 = new int[]{
            0x7f040145, 0x7f040230
    };

    /**
     * Three consecutive values from 0x7f0403bd; the value just before the run, 0x7f0403bc, sits at
     * index 1 of resourceIdSet111.
     */
    public static final int[] resourceIdSet106 = new int[]{
            0x7f0403bd, 0x7f0403be, 0x7f0403bf
    };

    public static final int[] resourceIdSet107 = new int[]{
            0x01010155, 0x01010159, 0x010101a5, 0x7f040290, 0x7f040354
    };

    public static final int[] resourceIdSet108 = new int[]{
            0x7f04004b, 0x7f04016e, 0x7f040208, 0x7f040209, 0x7f04020e, 0x7f04020f, 0x7f040213, 0x7f040214,
            0x7f040215, 0x7f040221, 0x7f040222, 0x7f040223, 0x7f04022b, 0x7f0402c4
    };

    public static final int[] resourceIdSet109 = new int[]{
            0x7f0401d6, 0x7f040211, 0x7f0402c5, 0x7f040305, 0x7f04030b
    };

    /**
     * Thirty-five values at indices 0 to 34; 0x7f040215 to 0x7f04021c form a consecutive run of
     * eight.
     */
    public static final int[] resourceIdSet110 = new int[]{
            0x010100b3, 0x010100d4, 0x010100dd, 0x0101011f, 0x7f040068, 0x7f040152, 0x7f040153,
            0x7f040165, 0x7f04016e, 0x7f0401d6, 0x7f040209, 0x7f04020b, 0x7f04020d, 0x7f04020e,
            0x7f04020f, 0x7f040210, 0x7f040215, 0x7f040216, 0x7f040217, 0x7f040218, 0x7f040219,
            0x7f04021a, 0x7f04021b, 0x7f04021c, 0x7f040220, 0x7f040223, 0x7f040224, 0x7f0402c4,
            0x7f040354, 0x7f040357, 0x7f04038e, 0x7f04038f, 0x7f040390, 0x7f040391, 0x7f04043b
    };

    public static final int[] resourceIdSet111 = new int[]{
            0x7f0400c5, 0x7f0403bc
    };

    /**
     * Nineteen values; 0x7f040375 to 0x7f040379 and 0x7f04043c to 0x7f04043e are consecutive runs.
     */
    public static final int[] resourceIdSet112 = new int[]{
            0x7f04003a, 0x7f040157, 0x7f040158, 0x7f040159, 0x7f040279, 0x7f0402b9, 0x7f0402c1,
            0x7f0402ee, 0x7f0402f6, 0x7f040301, 0x7f040342, 0x7f040375, 0x7f040376, 0x7f040377,
            0x7f040378, 0x7f040379, 0x7f04043c, 0x7f04043d, 0x7f04043e
    };

    /**
     * Three values; 0x01010176 at index 0 also appears in resourceIdSet129.
     */
    public static final int[] resourceIdSet113 = new int[]{
            0x01010176, 0x010102c9, 0x7f040302
    };

    public static final int[] resourceIdSet114 = new int[]{
            0x7f040382
    };

    public static final int[] resourceIdSet115 = new int[]{
            0x010100dc, 0x0101031f, 0x7f040259, 0x7f0402e9, 0x7f04045d
    };

    public static final int[] resourceIdSet116 = new int[]{
            0x7f0402b0
    };

    public static final int[] resourceIdSet117 = new int[]{
            0x7f0402c9, 0x7f040455
    };

    public static final int[] resourceIdSet118 = new int[]{
            0x7f040304, 0x7f04030a
    };

    /**
     * Twelve values; 0x7f04019e to 0x7f0401a2 at indices 3 to 7 are consecutive.
     */
    public static final int[] resourceIdSet119 = new int[]{
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f04019e, 0x7f04019f, 0x7f0401a0,
            0x7f0401a1, 0x7f0401a2, 0x7f040231, 0x7f040340, 0x7f040370, 0x7f04037b
    };

    public static final int[] resourceIdSet120 = new int[]{
            0x7f040204
    };

    public static final int[] resourceIdSet121 = new int[]{
            0x7f04005e
    };

    public static final int[] resourceIdSet122 = new int[]{
            0x010100da, 0x0101011f, 0x01010220, 0x01010264, 0x7f0400ca, 0x7f040107, 0x7f040146,
            0x7f0401d2, 0x7f0401f2, 0x7f04022e, 0x7f04032f, 0x7f040330, 0x7f04034b, 0x7f04034c,
            0x7f040392, 0x7f04039b, 0x7f04045e
    };

    /**
     * Ten values from 0x7f040122 to 0x7f04012c that skip 0x7f040127, a value present in
     * resourceIdSet083, so index 5 holds 0x7f040128 rather than 0x7f040127.
     */
    public static final int[] resourceIdSet123 = new int[]{
            0x7f040122, 0x7f040123, 0x7f040124, 0x7f040125, 0x7f040126, 0x7f040128, 0x7f040129,
            0x7f04012a, 0x7f04012b, 0x7f04012c
    };

    /**
     * Eleven values; the first seven run consecutively from 0x7f040117 to 0x7f04011d, so index i
     * for i up to 6 holds 0x7f040117 + i.
     */
    public static final int[] resourceIdSet124 = new int[]{
            0x7f040117, 0x7f040118, 0x7f040119, 0x7f04011a, 0x7f04011b, 0x7f04011c, 0x7f04011d,
            0x7f040354, 0x7f040357, 0x7f04038b, 0x7f04038c
    };

    public static final int[] resourceIdSet125 = new int[]{
            0x7f040081, 0x7f0400fd, 0x7f040347
    };

    /**
     * Twenty-two values; 0x7f040414 to 0x7f040418 and 0x7f04041c to 0x7f04041e are consecutive
     * runs.
     */
    public static final int[] resourceIdSet126 = new int[]{
            0x0101000e, 0x01010024, 0x01010146, 0x010102de, 0x010102df, 0x7f0401d4, 0x7f0401d5, 0x7f040229,
            0x7f04022a, 0x7f040414, 0x7f040415, 0x7f040416, 0x7f040417, 0x7f040418, 0x7f04041c,
            0x7f04041d, 0x7f04041e, 0x7f040422, 0x7f040440, 0x7f040441, 0x7f040442, 0x7f040444
    };

    public static final int[] resourceIdSet127 = new int[]{
            0x7f04036d, 0x7f04036e, 0x7f04036f
    };

    /**
     * Eight values; 0x7f040024 at index 1 is one of the values the run in resourceIdSet019 skips.
     */
    public static final int[] resourceIdSet128 = new int[]{
            0x0101011f, 0x7f040024, 0x7f040033, 0x7f040048, 0x7f04004b, 0x7f04004c, 0x7f04016e, 0x7f0402ba
    };

    public static final int[] resourceIdSet129 = new int[]{
            0x010100b2, 0x01010176, 0x0101017b, 0x01010262, 0x7f040323
    };

    /**
     * Two values; 0x7f04010e at index 1 also opens resourceIdSet147.
     */
    public static final int[] resourceIdSet130 = new int[]{
            0x010100d0, 0x7f04010e
    };

    /**
     * Same six values as resourceIdSet008 in a separate array; see the equality rule noted there.
     */
    public static final int[] resourceIdSet131 = new int[]{
            0x0101011c, 0x01010194, 0x01010195, 0x01010196, 0x0101030c, 0x0101030d
    };

    public static final int[] resourceIdSet132 = new int[]{
            0x01010199
    };

    public static final int[] resourceIdSet133 = new int[]{
            0x7f040147
    };

    public static final int[] resourceIdSet134 = new int[]{
            0x01010124, 0x01010125, 0x01010142, 0x7f040362, 0x7f040374, 0x7f04039c, 0x7f04039d,
            0x7f04039f, 0x7f040419, 0x7f04041a, 0x7f04041b, 0x7f04043f, 0x7f040446, 0x7f040447
    };

    public static final int[] resourceIdSet135 = new int[]{
            0x7f040454
    };

    public static final int[] resourceIdSet136 = new int[]{
            0x01010002, 0x010100f2, 0x0101014f
    };

    /**
     * Twenty-six values; indices 0 to 21 run consecutively from 0x7f0403a0, so index 21 holds
     * 0x7f0403a0 + 21 = 0x7f0403b5, after which 0x7f0403b6 and 0x7f0403b8 are skipped.
     */
    public static final int[] resourceIdSet137 = new int[]{
            0x7f0403a0, 0x7f0403a1, 0x7f0403a2, 0x7f0403a3, 0x7f0403a4, 0x7f0403a5, 0x7f0403a6,
            0x7f0403a7, 0x7f0403a8, 0x7f0403a9, 0x7f0403aa, 0x7f0403ab, 0x7f0403ac, 0x7f0403ad,
            0x7f0403ae, 0x7f0403af, 0x7f0403b0, 0x7f0403b1, 0x7f0403b2, 0x7f0403b3, 0x7f0403b4,
            0x7f0403b5, 0x7f0403b7, 0x7f0403b9, 0x7f0403ba, 0x7f0403bb
    };

    /**
     * Sixteen values; its last four, 0x7f0401c2, 0x7f0401cb, 0x7f0403c0 and 0x7f0403f7, also
     * appear, with other values between them, in resourceIdSet018.
     */
    public static final int[] resourceIdSet138 = new int[]{
            0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x0101009a, 0x0101009b, 0x01010161, 0x01010162,
            0x01010163, 0x01010164, 0x010103ac, 0x01010585, 0x7f0401c2, 0x7f0401cb, 0x7f0403c0,
            0x7f0403f7
    };

    public static final int[] resourceIdSet139 = new int[]{
            0x01010095, 0x01010096, 0x01010097, 0x0101014f, 0x01010161, 0x01010162, 0x01010163, 0x01010164,
            0x010103ac, 0x7f040063, 0x7f040064, 0x7f0403ee, 0x7f0403f8, 0x7f0403f9
    };

    public static final int[] resourceIdSet140 = new int[]{
            0x7f0403f2
    };

    /**
     * Sixty-six values mixing seven below 0x7f000000 with several consecutive 0x7f04 runs, such as
     * 0x7f04006c to 0x7f040076.
     */
    public static final int[] resourceIdSet141 = new int[]{
            0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150, 0x01010157, 0x0101015a, 0x7f04006c,
            0x7f04006d, 0x7f04006e, 0x7f04006f, 0x7f040070, 0x7f040071, 0x7f040072, 0x7f040073,
            0x7f040074, 0x7f040075, 0x7f040076, 0x7f04012d, 0x7f04012e, 0x7f04012f, 0x7f040130,
            0x7f040131, 0x7f040132, 0x7f040174, 0x7f040175, 0x7f040176, 0x7f040177, 0x7f040178,
            0x7f040179, 0x7f04017d, 0x7f04017e, 0x7f04017f, 0x7f040180, 0x7f040181, 0x7f040182,
            0x7f040183, 0x7f040187, 0x7f0401d8, 0x7f0401d9, 0x7f0401da, 0x7f0401db, 0x7f0401e1,
            0x7f0401e2, 0x7f0401e3, 0x7f0401e4, 0x7f04030f, 0x7f040310, 0x7f040311, 0x7f040312,
            0x7f040313, 0x7f04031c, 0x7f04031d, 0x7f04031e, 0x7f040325, 0x7f040326, 0x7f040327,
            0x7f040354, 0x7f040357, 0x7f04037d, 0x7f04037e, 0x7f04037f, 0x7f040380, 0x7f040381,
            0x7f040398, 0x7f040399, 0x7f04039a
    };

    public static final int[] resourceIdSet142 = new int[]{
            0x01010034, 0x7f04017a, 0x7f04017b
    };

    /**
     * Thirty values; 0x7f040111 to 0x7f040116 at indices 5 to 10 also appear consecutively in
     * resourceIdSet001.
     */
    public static final int[] resourceIdSet143 = new int[]{
            0x010100af, 0x01010140, 0x7f04007e, 0x7f0400d2, 0x7f0400d4, 0x7f040111, 0x7f040112,
            0x7f040113, 0x7f040114, 0x7f040115, 0x7f040116, 0x7f04028c, 0x7f04028e, 0x7f0402bb,
            0x7f0402c4, 0x7f0402f0, 0x7f0402f1, 0x7f040323, 0x7f040393, 0x7f040395, 0x7f040396,
            0x7f040425, 0x7f040429, 0x7f04042a, 0x7f04042b, 0x7f04042c, 0x7f04042d, 0x7f04042e,
            0x7f040430, 0x7f040431
    };

    public static final int[] resourceIdSet144 = new int[]{
            0x01010034, 0x01010098, 0x010100d5, 0x010100f6, 0x0101013f, 0x01010140, 0x0101014f, 0x7f04004b
    };

    /**
     * Twelve values; the first nine run consecutively from 0x01010320, so index 8 holds
     * 0x01010328.
     */
    public static final int[] resourceIdSet145 = new int[]{
            0x01010320, 0x01010321, 0x01010322, 0x01010323, 0x01010324, 0x01010325, 0x01010326, 0x01010327,
            0x01010328, 0x010103fa, 0x01010440, 0x7f040448
    };

    /**
     * Eleven values; 0x7f040230 at index 5 also appears in resourceIdSet105.
     */
    public static final int[] resourceIdSet146 = new int[]{
            0x010100d0, 0x7f040041, 0x7f04010a, 0x7f04010b, 0x7f040169, 0x7f040230, 0x7f0402e6,
            0x7f040314, 0x7f04037c, 0x7f040449, 0x7f04044b
    };

    public static final int[] resourceIdSet147 = new int[]{
            0x7f04010e, 0x7f04033c, 0x7f04033d, 0x7f04033e, 0x7f04033f
    };

    /**
     * Five values, opening with 0x01010000.
     */
    public static final int[] resourceIdSet148 = new int[]{
            0x01010000, 0x010100da, 0x7f040306, 0x7f040309, 0x7f040401
    };

    public static final int[] resourceIdSet149 = new int[]{
            0x010100d4, 0x7f04004b, 0x7f04004c
    };

    public static final int[] resourceIdSet150 = new int[]{
            0x010100c4
    };

    public static final int[] resourceIdSet151 = new int[]{
            0x010100d0, 0x010100f2, 0x010100f3
    };

    /**
     * Fifteen values; 0x7f040000 and 0x7f040001 at indices 1 and 2 come just before 0x7f040002,
     * where the run in resourceIdSet019 begins.
     */
    public static final int[] resourceIdSet152 = new int[]{
            0x010100d0, 0x7f040000, 0x7f040001, 0x7f0400c4, 0x7f040169, 0x7f0401f3, 0x7f0401f4,
            0x7f0402e6, 0x7f0402eb, 0x7f040300, 0x7f040314, 0x7f040353, 0x7f040449, 0x7f040452,
            0x7f040459
    };

    /**
     * One element, also present in resourceIdSet040; like every single-value set here, only index
     * 0 is valid.
     */
    public static final int[] resourceIdSet153 = new int[]{
            0x7f040109
    };

}
