package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that concatenates the XML files listed in a config file into one gzip-compressed model
 * file, then checks the result by building an Engine from it. Constructing it with arguments runs
 * the whole merge at once.
 */
public class EngineXML extends Task {
	/**
	 * Encoding of the generated gzip file. It is written into the XML declaration and also used to
	 * read the file back, so both uses must stay in step.
	 */
	public static final String ENCODING="ISO-8859-1";
	
	/**
	 * Encoding the source XML files are read with, which may differ from the output encoding.
	 */
	public static final String SRC_ENCODING = "UTF-8";
	
	private static final String NEWLINE = "\n";

	private String tmoLine;

	private String baseDir;

	private String sInputfile;

	private String sOutputfile;

	/**
	 * The three section buffers keep accumulating across merged files, so every source contributes
	 * to one combined section each.
	 */
	private final StringBuffer logicStructure = new StringBuffer();

	private final StringBuffer wizardDisplayStructure = new StringBuffer();

	private final StringBuffer expertDisplayStructure = new StringBuffer();

	public EngineXML() {
	}

	/**
	 *
	 * @param args
	 *            args[0] path of the configuration file; args[1] filename of
	 *            the output file.
	 * @throws IOException
	 */
	public static void main(final String[] args) throws IOException {
		// With fewer than two arguments it prints usage and exits with status 0, so callers cannot
		// tell a usage error from success.
		if (args.length < 2) {
			System.out.println("usage: ");
			System.out.println("arg[0]: path of conf file");
			System.out.println("arg[1]: name of output-file");
			System.exit(0);
		}
		// The constructor does all the work, so the instance itself is discarded.
		new EngineXML(null, args[0], args[1]);
	}
	
	@Override
	public void execute() throws BuildException {
		super.execute();
		try {
			this.mergeAll();
		} catch (Throwable t) {
			// Any failure, including the RuntimeExceptions thrown by mergeAll, is wrapped so Ant
			// reports it as a build failure.
			throw new BuildException(t);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param basedir
	 *            Base directory where the container resides
	 * @param inputfile
	 *            Name (and path if not relative to the config directory) of the
	 *            configuration file
	 * @param outputfile
	 *            Name (and path) of the output File
	 */
	public EngineXML(String basedir, String inputfile, String outputfile) {
		baseDir = basedir;
		sInputfile = inputfile;
		sOutputfile = outputfile;
		try {
			mergeAll();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * merges al given xml files into one XML file readable by the engine.
	 *
	 * @throws IOException
	 */
	private void mergeAll() throws IOException {
		File configFile = new File(sInputfile.replace('\\', '/'));
		InputStream is = null;
		BufferedReader br = null;
		InputStreamReader isr = null;
		FileInputStream fis = null;
		try {
			// Empty prefix when no base dir is set, so listed paths resolve against the working
			// directory. This reassigns the field, so calling mergeAll twice on one instance
			// appends another slash.
			baseDir = baseDir != null ? baseDir + "/" : "";
			fis = new FileInputStream(configFile);
			is = new BufferedInputStream(fis);
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			String line = br.readLine();
			while (line != null) {
				// lines starting with '*' or '#' are comments; blank lines name nothing
				if (!line.startsWith("*") && !line.startsWith("#") && !line.isBlank()) {
					// Each non-comment line names a file or directory relative to the base dir.
					merge(new File(baseDir + line));
				}
				line = br.readLine();
			}

			// The config reader is closed before br and is are reused for the output check, since
			// the finally block only sees the last values.
			br.close();
			// The output must be complete before it is read back for the Engine check.
			generateFile();

			// Now test the generated Engine
			StringBuffer xmlStructure = new StringBuffer();
			is = new GZIPInputStream(new BufferedInputStream(
					new FileInputStream(sOutputfile)));
			br = new BufferedReader(new InputStreamReader(is,ENCODING));
			line = br.readLine();
			while (line != null) {
				xmlStructure.append(line);
				line = br.readLine();
			}

			// The whole file is joined without line separators. Construction here only validates
			// the merged model, and a ConstructionException fails the merge.
			Engine.createEngine(xmlStructure.toString(), null,
					true);

		} catch (ConstructionException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (br != null) {
				br.close();
			}
			if (is != null) {
				is.close();
			}
			if (isr != null) {
				isr.close();
			}
			if (fis != null) {
				fis.close();
			}
		}

	}

	/**
	 * Merges a XML file or the files in a directory.
	 *
	 * @param file
	 *            File or dictionary to merge
	 * @throws IOException
	 */
	private void merge(File file) throws IOException {

		// Merge structure
		boolean isLogic = false;
		// The section flags are local to this call, so each file must open its own section tags.
		// Text before the first section tag in a file is dropped.
		boolean isWizardDisplay = false;
		boolean isExpertDisplay = false;

		if (file.isDirectory()) {
			// Recurses into subdirectories. Order follows listFiles, which is not sorted, so
			// section contents may appear in a different order from one system to another.
			// listFiles returns null for an unreadable directory.
			File[] files = file.listFiles();
			for (File child : files) {
				merge(child);
			}
		} else {
			// Only the name suffix is checked, so a name like "fooxml" also matches.
			if (file.getName().endsWith("xml")) {
				InputStream is = null;
				BufferedReader br = null;
				try {
					System.out.println("merge file: "+file.getAbsolutePath());
					is = new BufferedInputStream(new FileInputStream(file));
					br = new BufferedReader(new InputStreamReader(is,
							SRC_ENCODING));
					String line = br.readLine();
					while (line != null) {
						// ty nr und name herausfinden, werden in model-root
						// erwartet

						if (line.indexOf("<model-root name=") > -1) {
							// The last model-root line seen across all files wins and becomes the
							// root element of the output.
							tmoLine = line;
						}

						// Detection is by substring on single lines, so tags split over lines or
						// several tags on one line are not recognised. A closing wizard or expert
						// tag sets logic but is then overridden by the later blocks, so the third
						// block decides. After "</logic-model" the expert section is active.
						if (line.indexOf("<logic-model") > -1
								|| line.indexOf("</wizard-display-model") > -1
								|| line.indexOf("</expert-display-model") > -1) {
							isLogic = true;
							isWizardDisplay = false;
							isExpertDisplay = false;
						}
						if (line.indexOf("<wizard-display-model") > -1
								|| line.indexOf("</expert-display-model") > -1
								|| line.indexOf("</logic-model") > -1) {
							isLogic = false;
							isWizardDisplay = true;
							isExpertDisplay = false;
						}
						if (line.indexOf("<expert-display-model") > -1
								|| line.indexOf("</wizard-display-model") > -1
								|| line.indexOf("</logic-model") > -1) {
							isLogic = false;
							isWizardDisplay = false;
							isExpertDisplay = true;
						}

						// Lines containing any root or section marker are dropped entirely,
						// including any content on the same line as the tag.
						if (line.indexOf("<?xml") == -1
								&& line.indexOf("<!DOCTYPE") == -1
								&& line.indexOf("<model-root") == -1
								&& line.indexOf("</model-root") == -1
								&& line.indexOf("logic-model") == -1
								&& line.indexOf("wizard-display-model") == -1
								&& line.indexOf("expert-display-model") == -1) {
							if (isLogic)
								logicStructure.append(line).append(NEWLINE);
							if (isWizardDisplay)
								wizardDisplayStructure.append(line).append(
										NEWLINE);
							if (isExpertDisplay)
								expertDisplayStructure.append(line).append(
										NEWLINE);
						}

						line = br.readLine();
					}

				} catch (FileNotFoundException fnf) {
					fnf.printStackTrace();
					throw new RuntimeException (fnf);
				} catch (IOException io) {
					io.printStackTrace();
					throw new RuntimeException (io);
				} finally {
					if (br != null) {
						br.close();
					}
					if (is != null) {
						is.close();
					}
				}

			}
		}
	}

	/**
	 * creates the EngineDTO File.
	 *
	 */
	private File generateFile() {
		
		File file = new File(sOutputfile);
		// A bare file name has its parent in the working directory.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try {
			// The autoflush PrintStream wraps gzip. close() writes the gzip trailer, which must
			// happen before mergeAll reads the file back.
			PrintStream writer = new PrintStream(new GZIPOutputStream(
					new BufferedOutputStream(
					new FileOutputStream(file))), true, ENCODING);

			writer.println("<?xml version=\"1.0\" encoding="+'"'+ENCODING+'"'+"?>");
			writer.println("<!DOCTYPE EngineDTO.dtd>");

			// Prints "null" if no source file contained a model-root line.
			writer.println(tmoLine); // <model-root name="2005" id="123">
			writer.println("<logic-model>");
			writer.print(logicStructure.toString());
			writer.println("</logic-model>");
			writer.println("<wizard-display-model>");
			writer.print(wizardDisplayStructure.toString());
			writer.println("</wizard-display-model>");
			writer.println("<expert-display-model>");
			writer.print(expertDisplayStructure.toString());
			writer.println("</expert-display-model>");
			writer.println("</model-root>");
			writer.flush();
			writer.close();
			// PrintStream keeps write errors to itself; a failed write fails the merge.
			if (writer.checkError()) {
				throw new IOException("Error writing " + file);
			}
		} catch (IOException io) {
			io.printStackTrace();
			throw new RuntimeException(io);
		}
		return file;
	}

	/**
	 * sets the basedir variable.
	 *
	 * @param dir
	 */
	public void setBaseDir(String dir) {
		this.baseDir = dir;
	}

	/**
	 * set the inputfile variable.
	 *
	 * @param input
	 */
	public void setSInputfile(String input) {
		this.sInputfile = input;
	}

	/**
	 * sets the outputfile variable.
	 *
	 * @param output
	 */
	public void setSOutputfile(String output) {
		this.sOutputfile = output;
	}

}
