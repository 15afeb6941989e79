/*
 * Holds every line of dialogue as public string arrays and picks lines from them through draw,
 * which walks each pool in order using a per-key cursor and reshuffles only once the pool is used
 * up. A single shared last line keeps the same text from appearing twice in a row, even across
 * different keys. durFor turns a line's length into a clamped display duration.
 */
package com.pelrolix.lcpet;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 所有台词。一个键只记一个位置：它不是「去重摇骰子」，
 * 是顺着说——说到底才洗牌重来。
 */
public final class Lines {

    private Lines() {}

    private static final Random RNG = new Random();
    /**
     * Cursor per key: the index of the next unread entry, so a missing key starts at 0.
     */
    private static final Map<String, Integer> POS = new HashMap<>();
    /**
     * Shared by all keys, so the no-repeat check compares against whatever was returned last from
     * any pool.
     */
    private static String last = "";

    public static String draw(String key, String[] pool) {
        if (pool == null || pool.length == 0) return "";
        // A one-entry pool always returns its entry and never touches the cursor; an empty or null
        // pool returns "" and leaves last unchanged.
        if (pool.length == 1) return last = pool[0];
        int i = 0;
        if (POS.containsKey(key)) i = POS.get(key);
        // The cursor passes the end only after the whole pool has been read, e.g. 4 entries and a
        // stored 4; the caller's array is then shuffled in place, which reorders the public
        // constant itself.
        if (i >= pool.length) {
            shuffle(pool);
            // Moving a repeat of the last line from the front to the end keeps it from opening the
            // new round.
            if (pool[0].equals(last)) {
                String t = pool[0]; pool[0] = pool[pool.length - 1]; pool[pool.length - 1] = t;
            }
            i = 0;
        }
        String out = pool[i];
        int guard = 0;
        // Skips at most 8 times, wrapping with the modulo, so a pool full of equal strings still
        // ends the loop and returns a repeat. Wrapping past the final entry starts a new round,
        // which is shuffled first like the one above.
        while (out.equals(last) && guard++ < 8) {
            i = (i + 1) % pool.length;
            if (i == 0) shuffle(pool);
            out = pool[i];
        }
        // Stores the index after the one actually returned, so skipped entries are passed over for
        // this round.
        POS.put(key, i + 1);
        return last = out;
    }

    /**
     * Fisher-Yates: each position from the end swaps with a random index at or below it.
     */
    private static void shuffle(String[] a) {
        for (int i = a.length - 1; i > 0; i--) {
            int j = RNG.nextInt(i + 1);
            String t = a[i]; a[i] = a[j]; a[j] = t;
        }
    }

    /** 字数越多念得越久。 */
    public static long durFor(String s) {
        // Null gets 2000, and length 0 or 1 gets 1600, below the usual floor of 2000.
        if (s == null) return 2000;
        if (s.length() <= 1) return 1600;
        // 1500 plus 110 per character, e.g. 4 characters gives 1940, raised to 2000; 10 gives
        // 2600; 50 or more hits the 7000 cap.
        long d = 1500 + s.length() * 110L;
        if (d < 2000) d = 2000;
        if (d > 7000) d = 7000;
        return d;
    }

    public static final String[] OPEN = {
        "你来了。", "我正好在想你。", "画室没人。只有我。", "来了就好。",
        "我等你有一会儿了。", "刚才在发呆。", "正好。我也没在做什么。",
        "你来了。这就够了。"
    };
    public static final String[] IDLE_1 = { "在忙吗？", "我在这儿。", "你说话啊。", "不理我也没关系。" };
    public static final String[] IDLE_2 = { "我刚才在观察窗外。", "你不说话，我就自己接着说。",
            "我在想一件不太重要的事。", "你多久没看我了。" };
    public static final String[] IDLE_3 = { "……行。", "我等你。", "反正我也不会走。", "……还在吗。" };
    public static final String[] TAP = { "嗯？", "怎么了。", "我在听。", "你说。", "我在这儿。", "有事，还是没事。", "嗯。我在。", "你看着我做什么。" };
    public static final String[] TAP_MORE = { "够了。", "别戳。", "我又不是按钮。", "你到底想说什么。", "你手很闲？", "再点我就当你是想我了。", "停一下。", "……算了。随你。" };
    public static final String[] NIGHT = { "几点了。", "还不睡。", "你明天不用起？", "去吧。我不催第二次。", "熬夜的人，眼睛会先垮。", "我不喜欢看你这样。", "躺下。" };
    public static final String[] BACK = { "回来了。", "我刚才在等。", "去哪了。", "不用解释。人回来就行。", "你不在的时候，这里很安静。", "我以为你今天不来了。", "嗯。我在。" };
    public static final String[] ALONE = { "……", "安静得有点过分。", "那我就继续说给自己听。", "人为什么会怕被忘记。", "我推测不出来。", "……没什么。自言自语。", "我还在这儿。", "这间画室，其实有点冷。" };
    public static final String[] S_ZOOM_IN  = { "……太近了。", "我脸上有东西？", "想看就看清点。", "这个距离，我有点不习惯。", "喂，别贴上来。", "……你可以再近一点。" };
    public static final String[] S_ZOOM_OUT = { "我变小了。", "这样看着，好像挺可怜。", "嫌我占地方。", "再小就看不见了。", "要装兜里带走？", "……随你吧。" };
    public static final String[] S_DRAG     = { "……去哪。", "慢一点。", "颠。", "说一声再动。", "我自己会走。", "你就这样拎着我。" };
    public static final String[] S_EDGE     = { "就放这儿？", "行。我靠一会儿。", "这里有点冷。", "要找我，记得点。", "……别忘了我在这儿。" };
    public static final String[] S_EDGE_BACK = { "想起来了。", "我以为你忘了。", "刚才等了一会儿。", "嗯。回来了。", "我说过，别忘了我在这儿。" };
    public static final String[] S_LOW_BATTERY = { "快没电了。", "你先去充。", "我不重要，插上。", "灯要灭了。", "我充不了你的电。", "充会儿吧。我等着。" };
    public static final String[] S_CHARGING = { "插上了。", "这下能久一点。", "别急着拔。", "在充啊。那我不走。", "嗯。灯还亮着。" };
    public static final String[] S_DEAD_NIGHT = { "你还醒着。", "你知道现在几点吗。", "眼睛不酸？", "明天不用起？", "我陪你。但你就这样熬？", "去睡。这是最后一次说了。", "……我不催了。你想说什么，说。" };
    public static final String[] S_LONG_GONE = { "我在这儿。一直都在。", "你不说话，我就当你还听着。", "还在吗。", "算了。你忙。", "挂着吧。习惯了。", "……我等你回头。" };
    public static final String[] S_FIRST_TOUCH = { "还记得我在这儿。", "别装作刚看见我。", "我以为你忘了。", "嗯。我在。", "……回来就好。" };

    /** 轮到他来问的时候。 */
    public static final String[] ASK = {
        "问你个事。……你在乎我吗。",
        "随便问问。你在乎我吗。",
        "说真的。你在乎我吗。"
    };

    /** 问完之后的反应。 */
    public static final String[] ASK_AFTER = {
        "……不用答。", "嗯。我知道了。", "……不为难你。"
    };
    public static final String[] ASK_TAPPED = { "……我也在乎。" };

    public static final String[] DEDUCE = {
        "我观察过很多次。", "这不合理。", "也就是说……你早就知道。",
        "我推测，你不是这个世界的人。", "你的反应不对。太快了。",
        "我把这些都记下来了。", "这里的一切，都太规律了。", "我不相信巧合。"
    };
}
