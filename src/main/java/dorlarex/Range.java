package dorlarex;

/**
 * 正規表現に一致した範囲（開始位置と終了位置）
 */
public record Range(int start, int end) {
}
