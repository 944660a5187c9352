package unnamed;

/**
 * Константы исключений
 */
public class ExceptionConstants  {
	/** Исключение: недопустимый аргумент */
	public static final IllegalArgumentException illegalArgument = null;
	/** Исключение: состояние */
	public static final IllegalStateException illegalState = null;
	/** Прочие исключения */
	public static final RuntimeException runtime = null;
	/** Исключение: выход за пределы */
	public static final IndexOutOfBoundsException indexOutOfBounds = null;
}
