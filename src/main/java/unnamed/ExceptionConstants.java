package unnamed;

/**
 * Константы исключений
 */
public class ExceptionConstants  {
	/** Исключение: недопустимый аргумент */
	public static final IllegalArgumentException illegalArgument = new IllegalArgumentException();
	/** Исключение: состояние */
	public static final IllegalStateException illegalState = new IllegalStateException();
	/** Прочие исключения */
	public static final RuntimeException runtime = new RuntimeException();
	/** Исключение: выход за пределы */
	public static final IndexOutOfBoundsException indexOutOfBounds = new IndexOutOfBoundsException();
}
