package pelvazo.window7.taskbar.util;

/**
 * Matches a typed query inside a label. A Hangul initial consonant (choseong) in the query, such as
 * ㄱ, matches any syllable of the label that starts with it, so "ㅋㅁ" finds "카메라"; any other
 * character matches itself, ignoring case.
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN = 0xAC00;
	private static final char HANGUL_END = 0xD7A3;
	/** Syllables per initial consonant: 21 vowels times 28 finals. */
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	private static final char[] CHOSEONG = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ',
			'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	public static boolean matchString(String value, String search) {
		for (int start = 0; start + search.length() <= value.length(); start++) {
			int i = 0;
			while (i < search.length() && matchChar(value.charAt(start + i), search.charAt(i)))
				i++;
			if (i == search.length())
				return true;
		}
		return false;
	}

	private static boolean matchChar(char value, char search) {
		if (isChoseong(search) && value >= HANGUL_BEGIN && value <= HANGUL_END)
			return CHOSEONG[(value - HANGUL_BEGIN) / SYLLABLES_PER_INITIAL] == search;
		return Character.toLowerCase(value) == Character.toLowerCase(search);
	}

	private static boolean isChoseong(char c) {
		for (char choseong : CHOSEONG)
			if (choseong == c)
				return true;
		return false;
	}
}
