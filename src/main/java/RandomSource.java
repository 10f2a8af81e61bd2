import java.util.Random;

/**
 * 
 * Random number source used to fill memory with random words (0x8000001C).
 *
 */
public final class RandomSource extends Random {
}
