/*
 * Builds integer codes for the running platform from system properties by OR-ing flag values from
 * nested enums. The OS code puts the OS type in the high byte and its version in the low byte. The
 * JVM code combines vendor (0x1000 steps), a bundled-JRE flag (0x0800), architecture (0x0100
 * steps) and specification version (low bits). Each enum detects its current constant and falls
 * back to an UNDEFINED constant whose value is 0. The two dump methods walk every combination,
 * write one CSV line per code, and throw on any duplicate code, so overlapping flag values surface
 * there. Linux distribution detection runs the lsb_release command.
 */
package ch.fendenix.tax.common.presentation.cd.util;

import ch.fendenix.lib.update.VersionUtil;
import ch.fendenix.lib.update.exception.ConfigurationException;
import ch.fendenix.lib.update.xjc.VersionConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which build a catalog file from the enumerations listed within.
 */
public final class SystemIdentifier {
	private static final Logger LOG = LoggerFactory.getLogger(SystemIdentifier.class);

	/**
	 * Each constant's value fills the high byte, and each constant supplies its own detection of
	 * the current version and the list of all its versions for the dump.
	 */
	private enum OperatingSystem {
		UNDEFINED(0) {
			@Override
			@NonNull Version getCurrentVersion() {
				return UNDEFINED_VERSION;
			}

			@Override
			@NonNull Version[] getVersions() {
				return new Version[] { UNDEFINED_VERSION };
			}
		},
		WINDOWS(0x100) {
			@Override
			@NonNull Version getCurrentVersion() {
				// The version must equal a versionNumber exactly, e.g. "6.1" gives WINDOWS_7;
				// UNDEFINED is skipped because its versionNumber is null.
				String version = System.getProperty("os.version");
				for (WindowsVersion windowsVersion : WindowsVersion.values()) {
					if (windowsVersion != WindowsVersion.UNDEFINED) {
						if (windowsVersion.versionNumber.equals(version)) {
							return windowsVersion;
						}
					}
				}

				return WindowsVersion.UNDEFINED;
			}

			@Override
			@NonNull Version[] getVersions() {
				return WindowsVersion.values();
			}
		},
		MAC(0x200) {
			@Override
			@NonNull Version getCurrentVersion() {
				String version = System.getProperty("os.version");
				for (MacVersion macVersion : MacVersion.values()) {
					if (macVersion != MacVersion.UNDEFINED) {
						// The pattern is the literal major version followed by zero or more groups
						// of a dot and one character, so "10.9" and "10.9.5" both give
						// MAC_OS_10_9.
						String regex = Pattern.quote(macVersion.majorVersion) + "(\\..)*";
						Pattern ptn = Pattern.compile(regex);
						if (ptn.matcher(version).matches()) {
							return macVersion;
						}
					}
				}

				return MacVersion.UNDEFINED;
			}

			@Override
			@NonNull Version[] getVersions() {
				return MacVersion.values();
			}
		},
		LINUX(0x300) {
			@Override
			@NonNull Version getCurrentVersion() {
				return SystemIdentifier.getCurrentLinuxVersion();
			}

			@Override
			@NonNull Version[] getVersions() {
				return LinuxVersion.values();
			}
		};

		abstract @NonNull Version getCurrentVersion();

		abstract @NonNull Version[] getVersions();

		static @NonNull OperatingSystem getCurrentOperatingSystem() {
			// Checked by lowercase prefix, so "Mac OS X" becomes "mac os x" and yields MAC.
			String name = System.getProperty("os.name").toLowerCase();

			if (name.startsWith("windows")) {
				return WINDOWS;
			}
			if (name.startsWith("mac os")) {
				return MAC;
			}
			if (name.startsWith("linux")) {
				return LINUX;
			}

			return UNDEFINED;
		}

		final int value;

		OperatingSystem(int value) {
			this.value = value;
		}
	}

	private interface Version {
		int getValue();
		String getName();
	}

	/**
	 * Shared by the UNDEFINED operating system; with both values 0, an unknown OS gets identifier
	 * 0.
	 */
	private static Version UNDEFINED_VERSION = new Version() {
		@Override
		public int getValue() {
			return 0;
		}
		@Override
		public String getName() {
			return "Undefined";
		}
	};

	/**
	 * Values 0x01 to 0x06 stay below 0x100, so OR-ing them with WINDOWS keeps both parts readable,
	 * e.g. WINDOWS_7 gives 0x104.
	 */
	private enum WindowsVersion implements Version {
		UNDEFINED(0x00, "Windows (undefined version)", null),
		WINDOWS_XP(0x01, "Windows XP", "5.1"),
		WINDOWS_XP_64(0x02, "Windows XP", "5.2"),
		WINDOWS_VISTA(0x03, "Windows Vista", "6.0"),
		WINDOWS_7(0x04, "Windows 7", "6.1"),
		WINDOWS_8(0x05, "Windows 8", "6.2"),
		WINDOWS_8_1(0x06, "Windows 8.1", "6.3");

		final String versionNumber;
		final String name;
		final int value;

		WindowsVersion(int value, String name, String versionNumber) {
			this.value = value;
			this.name = name;
			this.versionNumber = versionNumber;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	private enum MacVersion implements Version {
		UNDEFINED(0x00, "(undefined version)"),
		MAC_OS_10_5(0x01, "10.5"),
		MAC_OS_10_6(0x02, "10.6"),
		MAC_OS_10_7(0x03, "10.7"),
		MAC_OS_10_8(0x04, "10.8"),
		MAC_OS_10_9(0x05, "10.9"),
		MAC_OS_10_10(0x06, "10.10");

		final String majorVersion;
		final int value;

		MacVersion(int value, String majorVersion) {
			this.value = value;
			this.majorVersion = majorVersion;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		@Override
		public String getName() {
			// Prefixed here, so UNDEFINED is listed as "Mac OS (undefined version)".
			return "Mac OS " + majorVersion;
		}
	}

	private enum LinuxVersion implements Version {
		UNDEFINED(0x00, "Linux (undefined version)"),
		UBUNTU(0x01, "Ubuntu"),
		FEDORA(0x02, "Fedora"),
		SUSE(0x03, "Suse");

		final int value;
		/**
		 * Serves both as the display name and as the substring searched for in the lsb_release
		 * distributor.
		 */
		final String identifier;

		LinuxVersion(int value, String identifier) {
			this.value = value;
			this.identifier = identifier;
		}

		@Override
		public int getValue() {
			return this.value;
		}

		@Override
		public String getName() {
			return identifier;
		}
	}

	private enum JVMVendor {
		UNDEFINED(0x0000, "Undefined vendor"),
		JVM_HOTSPOT(0x1000, "Oracle HotSpot"),
		JVM_OPENJDK(0x2000, "OpenJDK"),
		JVM_JROCKIT(0x3000, "Oracle JRockit");
		
		final int value;
		final String name;

		JVMVendor(int value, String name) {
			this.value = value;
			this.name = name;
		}

		static @NonNull JVMVendor getCurrentJVMVendor() {
			// Substrings are checked in order, so "Java HotSpot(TM) 64-Bit Server VM" yields
			// JVM_HOTSPOT and "OpenJDK 64-Bit Server VM" yields JVM_OPENJDK.
			String vendor = System.getProperty("java.vm.name").toLowerCase();

			if (vendor.contains("hotspot")) {
				return JVM_HOTSPOT;
			}

			if (vendor.contains("openjdk")) {
				return JVM_OPENJDK;
			}

			if (vendor.contains("jrockit")) {
				return JVM_JROCKIT;
			}

			return UNDEFINED;
		}
	}

	private enum Arch {
		UNDEFINED(0x0000, null),
		/**
		 * The whole property must match, so "x86", "i386" and "i686" give X86, and "amd64" gives
		 * X86_64.
		 */
		X86(0x0100, "(?:x86)|i[0-9]86"),
		X86_64(0x0200, "(?:x86_64)|(?:amd64)"),
		PPC(0x0300, "ppc");

		final int value;
		final Pattern ptn;

		@SuppressWarnings("null") // UNDEFINED literal has null ptn but is never matched.
		Arch(int value, String ptn) {
			this.value = value;
			this.ptn = ptn != null ? Pattern.compile(ptn) : null;
		}

		static @NonNull Arch getCurrentArch() {
			String osArch = System.getProperty("os.arch");
			for (Arch arch : Arch.values()) {
				// UNDEFINED is tested first in the condition because its pattern is null.
				if (arch != UNDEFINED && arch.ptn.matcher(osArch).matches()) {
					return arch;
				}
			}

			return UNDEFINED;
		}
	}

	private enum JVMSpec {
		UNDEFINED(0x00, "UNDEFINED"),
		JVM_1_6(0x01, "1.6"),
		JVM_1_7(0x02, "1.7"),
		JVM_1_8(0x03, "1.8");

		final String majorVersion;
		final int value;

		JVMSpec(int value, String majorVersion) {
			this.value = value;
			this.majorVersion = majorVersion;
		}

		static JVMSpec getCurrentVersion() {
			// Compared by exact equality, so "1.8" gives JVM_1_8 (0x03), while a value such as
			// "11" gives UNDEFINED.
			String jvmSpecVersion = System.getProperty("java.specification.version");
			for (JVMSpec spec : JVMSpec.values()) {
				if (spec != UNDEFINED && spec.majorVersion.equals(jvmSpecVersion)) {
					return spec;
				}
			}

			return UNDEFINED;
		}

		int getValue() {
			return this.value;
		}
	}

	/**
	 * Bit 11 lies above the architecture values (up to 0x0300) and below the vendor values (from
	 * 0x1000), so it never collides with either.
	 */
	private static final int JVM_BUNDLED = 0x0800;

	private static String escapeString(String value) {
		// Wraps the value in single quotes and backslash-escapes any inner quote, e.g. it's
		// becomes 'it\'s'.
		return "'" + value.replace("'", "\\'") + "'";
	}

	/**
	 * @return a 16 bit identifier for the current operating system. Use 8 bits for OS type and 8 for the specific version.
	 */
	public static int getOSIdentifier() {
		// Example: Windows 7 gives 0x100 | 0x04 = 0x104, which is 260.
		int id = 0;

		OperatingSystem os = OperatingSystem.getCurrentOperatingSystem();

		id |= os.value;
		Version version = os.getCurrentVersion();
		id |= version.getValue();

		return id;
	}

	/**
	 * @return a 16 bit identifier for the current JVM, combining vendor, bundled flag, platform and specific version.
	 */
	public static int getJVMIdentifier() {
		// Example: HotSpot 0x1000, bundled 0x0800, X86_64 0x0200 and 1.8 0x03 combine to 0x1A03,
		// which is 6659.
		int id = 0;

		JVMVendor vendor = JVMVendor.getCurrentJVMVendor();
		id |= vendor.value;

		try {
			VersionConfig config = VersionUtil.loadVersionConfig();
			String bundledJREPath = config.getBundledJRE();
			// With no bundled JRE configured, or a ConfigurationException while loading, the
			// bundled flag stays clear and the rest of the code is still built.
			if (bundledJREPath != null) {
				File bundledJRE = new File(bundledJREPath);
				File javaHome = new File(System.getProperty("java.home"));
				File javaInstallDir = javaHome.getParentFile();
	
				// File.equals compares path names, so the configured path must spell the same
				// directory as the parent of java.home.
				if (bundledJRE.getAbsoluteFile().equals(javaInstallDir)) {
					id |= JVM_BUNDLED;
				}
			}
		} catch (ConfigurationException e) {
			LOG.debug("Failed to query application version configuration.", e);
		}

		Arch arch = Arch.getCurrentArch();
		id |= arch.value;

		JVMSpec spec = JVMSpec.getCurrentVersion();
		id |= spec.value;

		return id;
	}

	/**
	 * Write a catalog of all possible operating systems defined within to a CSV file.
	 * @param writer destination file
	 * @throws IOException  writer error
	 */
	public static void dumpOSCSVList(@NonNull Writer writer) throws IOException {
		if (writer == null) {
			throw new NullPointerException("Writer cannot be null.");
		}

		// Each line has the form 'name',identifier, e.g. 'Windows 7',260; the set makes a repeated
		// identifier fail the whole dump.
		Set<Integer> identifiers = new HashSet<>();
		for (OperatingSystem os : OperatingSystem.values()) {
			for (Version version : os.getVersions()) {
				writer.write(escapeString(version.getName()));
				writer.write(",");

				// This is the same combination getOSIdentifier computes, so the listed codes match
				// what is reported at runtime.
				int identifier = os.value | version.getValue();
				if (!identifiers.add(identifier)) {
					throw new AssertionError(
						"Duplicate identifier found: " + identifier + ". Check flag values.");
				}

				writer.write(String.valueOf(identifier));
				writer.write("\n");
			}
		}
	}

	/**
	 * Write a catalog of all possible JVM vendor version combinations to a CSV file.
	 * @param writer destination file
	 * @throws IOException  writer error
	 */
	public static void dumpJVMCSVList(@NonNull Writer writer) throws IOException {
		if (writer == null) {
			throw new NullPointerException("Writer cannot be null.");
		}

		Set<Integer> identifiers = new HashSet<>();
		for (JVMVendor vendor : JVMVendor.values()) {
			StringBuilder sb = new StringBuilder();
			sb.append(escapeString(vendor.name));
			sb.append(",");

			// Each loop level truncates the builder back to its saved mark, so every inner line
			// reuses the shared prefix. A line reads
			// 'vendor',bundled-or-empty,ARCH,majorVersion,identifier.
			int sbVendorMark = sb.length();

			int[] bundles = new int[]{0, JVM_BUNDLED};
			for (int bundled : bundles) {
				sb.setLength(sbVendorMark);
				sb.append(bundled == JVM_BUNDLED ? "bundled" : "");
				sb.append(",");

				int bundledId = vendor.value | bundled;
				int sbBundledMark = sb.length();
				for (Arch arch : Arch.values()) {
					sb.setLength(sbBundledMark);
					int archId = bundledId | arch.value;

					// The enum constant name, such as X86_64, is written here because Arch has no
					// display name.
					sb.append(arch);
					sb.append(",");

					int sbArchMark = sb.length();
					for (JVMSpec spec : JVMSpec.values()) {
						sb.setLength(sbArchMark);
						sb.append(spec.majorVersion);
						sb.append(",");

						int identifier = archId | spec.value;
						if (!identifiers.add(identifier)) {
							throw new AssertionError(
								"Duplicate identifier found: " + identifier + ". Check flag values.");
						}

						sb.append(String.valueOf(identifier));
						sb.append("\n");

						// The whole line is written once per vendor, bundle, architecture and spec
						// combination, giving 4 x 2 x 4 x 4 = 128 lines.
						writer.write(sb.toString());
					}
				}
			}
		}
	}

	/**
	 * Captures the rest of the line after the label and its whitespace, e.g. "Distributor
	 * ID:\tUbuntu" yields "Ubuntu".
	 */
	private static final Pattern LSB_DISTRIBUTOR_PTN = Pattern.compile("Distributor ID:\\s+(.*)");

	private static Version getCurrentLinuxVersion() {
		ProcessBuilder pb = new ProcessBuilder();
		pb.command("lsb_release", "-a");
		// Merges stderr into stdout so the single reader drains all output and error text cannot
		// be mistaken for a missing line.
		pb.redirectErrorStream(true);

		BufferedReader bis = null;
		try {
			Process p = pb.start();

			String distributor = null;
			String line = null;
			bis = new BufferedReader(new InputStreamReader(p.getInputStream()));

			// The output is read to the end, and the last matching line wins.
			while ((line = bis.readLine()) != null) {
				Matcher m = LSB_DISTRIBUTOR_PTN.matcher(line);
				if (m.matches()) {
					distributor = m.group(1);
				}
			}

			if (distributor == null) {
				return LinuxVersion.UNDEFINED;
			}

			for (LinuxVersion linuxVersion : LinuxVersion.values()) {
				if (linuxVersion != LinuxVersion.UNDEFINED) {
					// The match is a case-insensitive substring test, e.g. "openSUSE project"
					// contains "suse" and yields SUSE.
					if (distributor.toLowerCase().contains(linuxVersion.identifier.toLowerCase())) {
						return linuxVersion;
					}
				}
			}
		} catch (IOException e) {
			// A failure to start or read the command, such as lsb_release being absent, leads to
			// UNDEFINED below.
			LOG.debug("Failed to query lsb_release for distribution info.", e);
		} finally {
			// The reader is still null if the process failed to start; closeQuietly ignores null.
			IOUtils.closeQuietly(bis);
		}
		return LinuxVersion.UNDEFINED;
	}
}
