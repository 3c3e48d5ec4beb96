/*
 * Holds a fixed table of 90 emoji entries, filled by the static block at class load, and looks
 * entries up by code. getEmojiList hands back the live list for language 1 and null for any other
 * value. findEmojiFileName scans the same list for language 1 and returns null for other
 * languages, an empty list or an unmatched code. Because the field is public, static and not
 * final, any code can add, remove or replace entries, and both methods see those changes at once.
 */
package com.wh2007.common.util;

import java.util.LinkedList;

import com.wh2007.common.model.ResourceItem;

// 表情注册器
public class EmojiRegistry {
    /**
     * Static initializers run in textual order, so this list exists before the static block below
     * fills it. LinkedList is not synchronized, so changes from another thread during a scan can
     * raise ConcurrentModificationException.
     */
    public static LinkedList<ResourceItem> emojiList = new LinkedList<>();

    /**
     * Returns the same list object, not a copy, so a caller that adds or removes items changes
     * later results of findEmojiFileName.
     */
    public static LinkedList<ResourceItem> getEmojiList(int language) {
        switch (language) {
            case 1:
                return emojiList;
        }
        // Every language other than 1, including 0 and negatives, falls through to null, so
        // callers must check before iterating.
        return null;
    }

    public static String findEmojiFileName(int language, int code) {
        switch (language) {
            case 1:
                // The null test matters only if another class reassigns the public field; a list
                // that has been emptied also ends here.
                if (emojiList == null || emojiList.isEmpty()) {
                    // Reached for a null or empty list; a fixed message and an empty String array
                    // are passed, then null is returned.
                    com.bumptech.glide.q.g.b("the emoji list is null!! Handle Yourself ", new String[0]);
                    return null;
                }
                // Linear scan in insertion order. The first entry whose getCode() equals code
                // wins, so a duplicate code added later is never returned, and a code no entry
                // carries falls through to null.
                for (ResourceItem item : emojiList) {
                    if (item.getCode() == code) {
                        return item.getFileName();
                    }
                }
                return null;
            // Any language other than 1 gets the same null as a missing code, so the caller cannot
            // tell the two cases apart.
            default:
                com.bumptech.glide.q.g.b("the emoji list is null!! Handle Yourself ", new String[0]);
                return null;
        }
    }

    static {
        // Each entry passes the same number twice, a tag with that number zero-padded to three
        // digits, and an asset path with it unpadded: entry 7 uses "[$/emo:^007*]" and
        // "emoji/_7.png".
        emojiList.add(new ResourceItem(0, 0, "[$/emo:^000*]", "emoji/_0.png"));
        emojiList.add(new ResourceItem(1, 1, "[$/emo:^001*]", "emoji/_1.png"));
        emojiList.add(new ResourceItem(2, 2, "[$/emo:^002*]", "emoji/_2.png"));
        emojiList.add(new ResourceItem(3, 3, "[$/emo:^003*]", "emoji/_3.png"));
        emojiList.add(new ResourceItem(4, 4, "[$/emo:^004*]", "emoji/_4.png"));
        emojiList.add(new ResourceItem(5, 5, "[$/emo:^005*]", "emoji/_5.png"));
        emojiList.add(new ResourceItem(6, 6, "[$/emo:^006*]", "emoji/_6.png"));
        emojiList.add(new ResourceItem(7, 7, "[$/emo:^007*]", "emoji/_7.png"));
        emojiList.add(new ResourceItem(8, 8, "[$/emo:^008*]", "emoji/_8.png"));
        emojiList.add(new ResourceItem(9, 9, "[$/emo:^009*]", "emoji/_9.png"));
        // From 10 on, the tag carries one leading zero, as in "^010*", while the path stays "_10";
        // every tag in the table has exactly three digits.
        emojiList.add(new ResourceItem(10, 10, "[$/emo:^010*]", "emoji/_10.png"));
        emojiList.add(new ResourceItem(11, 11, "[$/emo:^011*]", "emoji/_11.png"));
        emojiList.add(new ResourceItem(12, 12, "[$/emo:^012*]", "emoji/_12.png"));
        emojiList.add(new ResourceItem(13, 13, "[$/emo:^013*]", "emoji/_13.png"));
        emojiList.add(new ResourceItem(14, 14, "[$/emo:^014*]", "emoji/_14.png"));
        emojiList.add(new ResourceItem(15, 15, "[$/emo:^015*]", "emoji/_15.png"));
        emojiList.add(new ResourceItem(16, 16, "[$/emo:^016*]", "emoji/_16.png"));
        emojiList.add(new ResourceItem(17, 17, "[$/emo:^017*]", "emoji/_17.png"));
        emojiList.add(new ResourceItem(18, 18, "[$/emo:^018*]", "emoji/_18.png"));
        emojiList.add(new ResourceItem(19, 19, "[$/emo:^019*]", "emoji/_19.png"));
        emojiList.add(new ResourceItem(20, 20, "[$/emo:^020*]", "emoji/_20.png"));
        emojiList.add(new ResourceItem(21, 21, "[$/emo:^021*]", "emoji/_21.png"));
        emojiList.add(new ResourceItem(22, 22, "[$/emo:^022*]", "emoji/_22.png"));
        emojiList.add(new ResourceItem(23, 23, "[$/emo:^023*]", "emoji/_23.png"));
        emojiList.add(new ResourceItem(24, 24, "[$/emo:^024*]", "emoji/_24.png"));
        emojiList.add(new ResourceItem(25, 25, "[$/emo:^025*]", "emoji/_25.png"));
        emojiList.add(new ResourceItem(26, 26, "[$/emo:^026*]", "emoji/_26.png"));
        emojiList.add(new ResourceItem(27, 27, "[$/emo:^027*]", "emoji/_27.png"));
        emojiList.add(new ResourceItem(28, 28, "[$/emo:^028*]", "emoji/_28.png"));
        emojiList.add(new ResourceItem(29, 29, "[$/emo:^029*]", "emoji/_29.png"));
        emojiList.add(new ResourceItem(30, 30, "[$/emo:^030*]", "emoji/_30.png"));
        emojiList.add(new ResourceItem(31, 31, "[$/emo:^031*]", "emoji/_31.png"));
        emojiList.add(new ResourceItem(32, 32, "[$/emo:^032*]", "emoji/_32.png"));
        emojiList.add(new ResourceItem(33, 33, "[$/emo:^033*]", "emoji/_33.png"));
        emojiList.add(new ResourceItem(34, 34, "[$/emo:^034*]", "emoji/_34.png"));
        emojiList.add(new ResourceItem(35, 35, "[$/emo:^035*]", "emoji/_35.png"));
        emojiList.add(new ResourceItem(36, 36, "[$/emo:^036*]", "emoji/_36.png"));
        emojiList.add(new ResourceItem(37, 37, "[$/emo:^037*]", "emoji/_37.png"));
        emojiList.add(new ResourceItem(38, 38, "[$/emo:^038*]", "emoji/_38.png"));
        emojiList.add(new ResourceItem(39, 39, "[$/emo:^039*]", "emoji/_39.png"));
        emojiList.add(new ResourceItem(40, 40, "[$/emo:^040*]", "emoji/_40.png"));
        emojiList.add(new ResourceItem(41, 41, "[$/emo:^041*]", "emoji/_41.png"));
        emojiList.add(new ResourceItem(42, 42, "[$/emo:^042*]", "emoji/_42.png"));
        emojiList.add(new ResourceItem(43, 43, "[$/emo:^043*]", "emoji/_43.png"));
        emojiList.add(new ResourceItem(44, 44, "[$/emo:^044*]", "emoji/_44.png"));
        emojiList.add(new ResourceItem(45, 45, "[$/emo:^045*]", "emoji/_45.png"));
        emojiList.add(new ResourceItem(46, 46, "[$/emo:^046*]", "emoji/_46.png"));
        emojiList.add(new ResourceItem(47, 47, "[$/emo:^047*]", "emoji/_47.png"));
        emojiList.add(new ResourceItem(48, 48, "[$/emo:^048*]", "emoji/_48.png"));
        emojiList.add(new ResourceItem(49, 49, "[$/emo:^049*]", "emoji/_49.png"));
        emojiList.add(new ResourceItem(50, 50, "[$/emo:^050*]", "emoji/_50.png"));
        emojiList.add(new ResourceItem(51, 51, "[$/emo:^051*]", "emoji/_51.png"));
        emojiList.add(new ResourceItem(52, 52, "[$/emo:^052*]", "emoji/_52.png"));
        emojiList.add(new ResourceItem(53, 53, "[$/emo:^053*]", "emoji/_53.png"));
        emojiList.add(new ResourceItem(54, 54, "[$/emo:^054*]", "emoji/_54.png"));
        emojiList.add(new ResourceItem(55, 55, "[$/emo:^055*]", "emoji/_55.png"));
        emojiList.add(new ResourceItem(56, 56, "[$/emo:^056*]", "emoji/_56.png"));
        emojiList.add(new ResourceItem(57, 57, "[$/emo:^057*]", "emoji/_57.png"));
        emojiList.add(new ResourceItem(58, 58, "[$/emo:^058*]", "emoji/_58.png"));
        emojiList.add(new ResourceItem(59, 59, "[$/emo:^059*]", "emoji/_59.png"));
        emojiList.add(new ResourceItem(60, 60, "[$/emo:^060*]", "emoji/_60.png"));
        emojiList.add(new ResourceItem(61, 61, "[$/emo:^061*]", "emoji/_61.png"));
        emojiList.add(new ResourceItem(62, 62, "[$/emo:^062*]", "emoji/_62.png"));
        emojiList.add(new ResourceItem(63, 63, "[$/emo:^063*]", "emoji/_63.png"));
        emojiList.add(new ResourceItem(64, 64, "[$/emo:^064*]", "emoji/_64.png"));
        emojiList.add(new ResourceItem(65, 65, "[$/emo:^065*]", "emoji/_65.png"));
        emojiList.add(new ResourceItem(66, 66, "[$/emo:^066*]", "emoji/_66.png"));
        emojiList.add(new ResourceItem(67, 67, "[$/emo:^067*]", "emoji/_67.png"));
        emojiList.add(new ResourceItem(68, 68, "[$/emo:^068*]", "emoji/_68.png"));
        emojiList.add(new ResourceItem(69, 69, "[$/emo:^069*]", "emoji/_69.png"));
        emojiList.add(new ResourceItem(70, 70, "[$/emo:^070*]", "emoji/_70.png"));
        emojiList.add(new ResourceItem(71, 71, "[$/emo:^071*]", "emoji/_71.png"));
        emojiList.add(new ResourceItem(72, 72, "[$/emo:^072*]", "emoji/_72.png"));
        emojiList.add(new ResourceItem(73, 73, "[$/emo:^073*]", "emoji/_73.png"));
        emojiList.add(new ResourceItem(74, 74, "[$/emo:^074*]", "emoji/_74.png"));
        emojiList.add(new ResourceItem(75, 75, "[$/emo:^075*]", "emoji/_75.png"));
        emojiList.add(new ResourceItem(76, 76, "[$/emo:^076*]", "emoji/_76.png"));
        emojiList.add(new ResourceItem(77, 77, "[$/emo:^077*]", "emoji/_77.png"));
        emojiList.add(new ResourceItem(78, 78, "[$/emo:^078*]", "emoji/_78.png"));
        emojiList.add(new ResourceItem(79, 79, "[$/emo:^079*]", "emoji/_79.png"));
        emojiList.add(new ResourceItem(80, 80, "[$/emo:^080*]", "emoji/_80.png"));
        emojiList.add(new ResourceItem(81, 81, "[$/emo:^081*]", "emoji/_81.png"));
        emojiList.add(new ResourceItem(82, 82, "[$/emo:^082*]", "emoji/_82.png"));
        emojiList.add(new ResourceItem(83, 83, "[$/emo:^083*]", "emoji/_83.png"));
        emojiList.add(new ResourceItem(84, 84, "[$/emo:^084*]", "emoji/_84.png"));
        emojiList.add(new ResourceItem(85, 85, "[$/emo:^085*]", "emoji/_85.png"));
        emojiList.add(new ResourceItem(86, 86, "[$/emo:^086*]", "emoji/_86.png"));
        emojiList.add(new ResourceItem(87, 87, "[$/emo:^087*]", "emoji/_87.png"));
        emojiList.add(new ResourceItem(88, 88, "[$/emo:^088*]", "emoji/_88.png"));
        // Numbers run contiguously from 0 to 89, 90 entries in all, and this insertion order is
        // the order findEmojiFileName searches.
        emojiList.add(new ResourceItem(89, 89, "[$/emo:^089*]", "emoji/_89.png"));
    }

}
