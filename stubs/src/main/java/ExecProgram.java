/*
 * Stands in for the ENOVIA kernel's command "exec program PROGRAM ARGS", which cannot be had here:
 *     java -cp target/classes ExecProgram DATABASE PROGRAM [ARGS...]
 * opens a matrix.db.Context on the stand-in's database file DATABASE, constructs PROGRAM_mxJPO with
 * (context, new String[0]), calls mxMain(context, ARGS) and exits with the int it returns.
 */
import java.util.Arrays;

import matrix.db.Context;

public class ExecProgram {

	public static void main(String[] args) throws Exception {
		Context context = new Context(args[0]);
		Class<?> jpoClass = Class.forName(args[1] + "_mxJPO");
		Object jpo = jpoClass.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
		Object nResult = jpoClass.getMethod("mxMain", Context.class, String[].class)
				.invoke(jpo, context, Arrays.copyOfRange(args, 2, args.length));
		System.exit((Integer) nResult);
	}
}
