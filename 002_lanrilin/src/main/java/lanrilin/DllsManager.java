package lanrilin;
// Compile skeleton: not written yet. Replaced by the real class.
public class DllsManager {
 public static void copyQNIntegrator(String a, String b, boolean c) { throw new UnsupportedOperationException("not written yet"); }
 public static boolean registerDllForCurrentCSystem(int a, boolean b) { throw new UnsupportedOperationException("not written yet"); }
}
