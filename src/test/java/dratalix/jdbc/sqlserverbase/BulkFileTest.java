/*
 * Reads a three-record delimited file with ColumnFileReader through RecordSource, first from
 * record 2 for two rows and then whole, and exports the whole file with BulkExporter, expecting
 * the same bytes back plus a configuration file.
 */
package dratalix.jdbc.sqlserverbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BulkFileTest {

	/**
	 * Three columns, INTEGER, VARCHAR and VARBINARY; saved as in.csv.xml, the name open uses when
	 * no configuration file is set.
	 */
	private static final String CONFIG = "<table codepage=\"UTF-8\"><column datatype=\"INTEGER\">ID</column>"
			+ "<column datatype=\"VARCHAR\" length=\"10\">S</column><column datatype=\"VARBINARY\">B</column></table>";

	@Test
	void delimitedRowsReadAndWriteBack(@TempDir Path dir) throws Exception {
		// Record 1 quotes a comma; record 2 has an empty quoted string and then an empty unquoted
		// field (NULL); record 3 doubles a quote, which reads as q"x.
		String rows = "1,\"a,b\",0A0B\n2,\"\",\n3,\"q\"\"x\",FF\n";
		File data = dir.resolve("in.csv").toFile();
		Files.write(data.toPath(), rows.getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("in.csv.xml"), CONFIG.getBytes(StandardCharsets.UTF_8));

		ColumnFileReader reader = new ColumnFileReader(new BaseConnection(), "\n", ",");
		reader.setSourceFile(data);
		// as BulkLoader.load(File) sets them: the skipped first record is not one of the two rows
		reader.setNumRows(2);
		// The reader stops after numRows + startPosition - 1 = 2 + 1 = 3 records, so record 3 is
		// still read.
		reader.setStartPosition(2);
		reader.open();
		RecordSource source = RecordSource.create(reader, null);
		source.setStartPosition(2);
		source.setNumRows(2);
		assertTrue(source.isReady());
		assertEquals(2, source.getInt(0));
		assertEquals("", source.getString(1));
		assertTrue(source.isNull(2));
		assertTrue(source.nextRow());
		assertEquals("q\"x", source.getString(1));
		assertArrayEquals(new byte[] { (byte) 0xFF }, source.getBytes(2));
		assertFalse(source.nextRow());
		reader.close();

		reader = new ColumnFileReader(new BaseConnection(), "\n", ",");
		reader.setSourceFile(data);
		reader.open();
		File out = dir.resolve("out.csv").toFile();
		// A fresh reader with no limits hands all 3 records to the export, which returns that
		// count.
		assertEquals(3, new BulkExporter("\n", ",").export(out.getPath(), RecordSource.create(reader, null), 0));
		reader.close();
		assertEquals(rows, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(out.getPath() + ".xml").exists());
	}
}
