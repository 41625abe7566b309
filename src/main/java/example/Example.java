package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import dao.Dao;

/**
 * Stores one reading typed on standard input. Its argument is the mark (2, 3 or 4) for
 * Dao.insertLine, or "yuquan" to pass the first line to Dao.insertLineYuquan.
 */
public class Example {
	public static void main(String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		ArrayList<String> lines = new ArrayList<String>();
		// Reads every line until end of input.
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			lines.add(line);
		}
		// A missing argument throws ArrayIndexOutOfBoundsException here.
		if (args[0].equals("yuquan")) {
			// Empty input makes get(0) throw.
			System.out.println(new Dao().insertLineYuquan(lines.get(0)));
		} else {
			// A non-numeric argument throws NumberFormatException.
			System.out.println(new Dao().insertLine(lines, Integer.parseInt(args[0])));
		}
	}
}
