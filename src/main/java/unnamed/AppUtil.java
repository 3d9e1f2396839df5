/*
 * Provides static helpers for lenient parsing of numbers, booleans, enums and dates, where bad
 * input returns a caller default or null instead of throwing. Also covers reading, writing,
 * copying, moving, deleting, zipping and unzipping files and directories, time-zone and
 * user/server date conversion through formats held in AppProperties, and small string checks,
 * joins and sanitizers. The class keeps no fields, so its methods are independent except through
 * the files they touch and the static AppProperties, ProbePaths and AppLogger helpers they call.
 * Zipping is split: zipDirectory opens the archive stream and zipEntries walks the directory and
 * adds files to it. Unzipping passes each entry name through resolveZipEntry before anything is
 * written.
 */
package unnamed;

import com.cs.core.AppProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class AppUtil {

    /**
     * Trims before parsing, so " 42 " gives 42. Null, empty, blank or non-numeric text, and values
     * beyond the int range, all give defaultValue because Integer.parseInt throws
     * NumberFormatException for them.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same as the overload above but in the given radix, so parseInt("ff", 16, 0) gives 255. A
     * radix outside Character.MIN_RADIX..MAX_RADIX also makes Integer.parseInt throw
     * NumberFormatException, which yields defaultValue.
     */
    public static int parseInt(String value, int radix, int defaultValue) {
        if (value == null)
            return defaultValue;
        try {
            return Integer.parseInt(value.trim(), radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Unlike parseInt, the text is not trimmed here, so " 7" fails to parse and returns
     * defaultValue; empty text and values beyond the long range also give defaultValue.
     */
    public static long parseLong(String value, long defaultValue) {
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Null and empty text return defaultValue before parsing. Double.parseDouble itself ignores
     * surrounding whitespace and accepts forms such as "1e3", "NaN" and "Infinity".
     */
    public static double parseDouble(String value, double defaultValue) {
        if (isEmpty(value))
            return defaultValue;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Does not parse a number: it returns the first character cast to byte. So "7" gives 55, the
     * char code of '7', and "A" gives 65; the cast keeps only the low eight bits of larger char
     * codes.
     */
    public static byte parseByte(String value, byte defaultValue) {
        if (isEmpty(value))
            return defaultValue;
        else
            return (byte) value.charAt(0);
    }

    /**
     * Only "true" in any letter case yields true. Any other non-empty text yields false, not
     * defaultValue, which is used only for null or empty input.
     */
    public static boolean parseBoolean(String value, boolean defaultValue) {
        if (isEmpty(value))
            return defaultValue;
        else
            return Boolean.parseBoolean(value);
    }

    /**
     * Any failure, including a null format object, is swallowed and returns null.
     * SimpleDateFormat.parse(String) need not consume the whole text, so trailing characters after
     * a matching prefix are accepted.
     */
    public static Date parseDate(String text, SimpleDateFormat simpleDateFormat) {
        if (text == null)
            return null;
        try {
            return simpleDateFormat.parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same contract as the overload above, but parses through the DateFormatProvider and traces
     * the failure before returning null.
     */
    public static Date parseDate(String text, DateFormatProvider dfProvider) {
        if (text == null)
            return null;
        try {
            return dfProvider.parse(text);
        } catch (Exception e) {
            AppLogger.trace(e, "AppUtil.parseDate failed.");
            return null;
        }
    }

    /**
     * timeUnit is a Calendar field constant such as Calendar.DAY_OF_MONTH, and a negative amount
     * moves backwards. Calendar.add carries into larger fields, so adding 1 day to the 31st of a
     * 31-day month gives the 1st of the next month; the default time zone and locale apply.
     */
    public static Date addToDate(Date date, int timeUnit, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(timeUnit, amount);
        return cal.getTime();
    }

    /**
     * Keeps the calendar day in the default time zone and replaces the clock fields. Milliseconds
     * are zeroed so two results for the same day and time compare equal. Calendar is lenient by
     * default, so hours = 24 rolls over to 00:00 of the next day.
     */
    public static Date setTimeOfDay(Date date, int hours, int minutes, int seconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Whitespace-only text counts as non-empty here.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Close failures are logged with fileName rather than thrown, so callers can use this inside
     * finally blocks; a null stream is ignored.
     */
    public static void closeStream(InputStream inputStream, String fileName) {
        if (inputStream == null)
            return;
        try {
            inputStream.close();
        } catch (IOException e) {
            AppLogger.trace(e, "Error while closing file [%s]. Error: [%s].", fileName, e.getMessage());
        }
    }

    /**
     * Matches by exact constant name after trimming, so case must match: for an enum with RED, "
     * RED " gives RED but "red" gives null.
     */
    public static <T extends Enum<T>> T parseEnum(Class<T> enumType, String str) {
        if (enumType == null || str == null)
            return null;
        try {
            return Enum.valueOf(enumType, str.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Cuts at the last dot only, so "a.tar.gz" gives "a.tar" and a leading-dot name such as
     * ".profile" gives "". A null file also gives "".
     */
    public static String getFileNameWithoutExtension(File file) {
        if (file == null)
            return "";
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex < 0)
            return fileName;
        return fileName.substring(0, dotIndex);
    }

    /**
     * Decodes the file as UTF-8 one char at a time into the builder. A null path or missing file
     * returns "". A read error prints the stack trace and returns whatever text was read before
     * it.
     */
    public static String readFileText(String filePath) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            if (filePath == null)
                return "";
            if (!new File(filePath).exists())
                return "";
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            if (reader == null)
                return "";
            int ch;
            while ((ch = reader.read()) != -1)
                builder.append((char) ch);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
            }
        }
        return builder.toString();
    }

    /**
     * Splits on any run of CR and LF characters, so blank lines disappear and CRLF endings produce
     * no empty entries. An empty or missing file yields a one-element array holding "".
     */
    public static String[] readFileLines(String filePath) {
        return readFileText(filePath).split("[\r\n]+");
    }

    /**
     * Sizes the buffer from File.length() and fills it with one read call from offset 0. A missing
     * file or any exception returns null after tracing.
     */
    public static byte[] readBinaryFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists())
            return null;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] fileBytes = new byte[(int) file.length()];
            fileInputStream.read(fileBytes, 0, (int) file.length());
            return fileBytes;
        } catch (Exception e) {
            AppLogger.trace(e, "Error while reading binary file content: %s", filePath);
            return null;
        } finally {
            if (fileInputStream != null)
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
        }
    }

    /**
     * Null arguments return false; otherwise this delegates to copyFileContent with absolute
     * paths.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        if (sourceFile == null || destFile == null)
            return false;
        return copyFileContent(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
    }

    /**
     * Streams the source into the destination in 1024-byte chunks, creating or truncating the
     * destination. It returns false after logging on any exception, such as a missing source or an
     * unwritable target.
     */
    public static boolean copyFileContent(String sourceFilePath, String destFilePath) {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFilePath);
            outputStream = new FileOutputStream(destFilePath);
            byte[] buff = new byte[1024];
            int len;
            // The loop stops when read returns -1 at end of stream.
            while ((len = inputStream.read(buff)) > 0)
                outputStream.write(buff, 0, len);
            // Closing inside the try makes a close failure count as a copy failure, and nulling
            // the variables keeps the finally block from closing the streams again.
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
            return true;
        } catch (Exception e) {
            AppLogger.trace(e, "AppUtil.copyFile: exception. Source: %s, Target: %s", sourceFilePath, destFilePath);
            return false;
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Recreates sourceDir's tree under targetDir depth-first, creating target directories as
     * needed and overwriting same-named files. The first failing file or subdirectory stops the
     * walk and returns false, and anything already copied stays in place. A missing source returns
     * false.
     */
    public static boolean copyDirectory(File sourceDir, File targetDir) {
        if (sourceDir == null || targetDir == null)
            return false;
        if (!sourceDir.exists())
            return false;
        if (!targetDir.exists())
            targetDir.mkdirs();
        for (File file : sourceDir.listFiles()) {
            String fileName = file.getName();
            File destinationFile = new File(targetDir, fileName);
            if (file.isDirectory()) {
                if (!copyDirectory(file, destinationFile))
                    return false;
            } else if (!copyFile(file, destinationFile))
                return false;
        }
        return true;
    }

    /**
     * Extracts the entries of zipFile into outputPath and returns the files written; directory
     * entries are created on disk but not returned. A missing zip returns null. An IOException
     * closes the zip, prints the stack trace and is rethrown.
     */
    public static File[] unzipFile(File zipFile, String outputPath, boolean deleteAfterUnzip) throws IOException {
        List<File> unzippedFilesList = new ArrayList<>();
        if (!zipFile.exists())
            return null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipFile);
            // With a null outputPath the target is a folder named after the zip without its
            // extension, under the app temp folder, so data.zip extracts into a folder named data
            // there.
            String targetDirPath = (outputPath == null) ? ProbePaths.getPath(ProbePaths.getAppTempFolder().getAbsolutePath(), getFileNameWithoutExtension(zipFile)) : outputPath;
            File outputDir = new File(targetDirPath);
            outputDir.mkdirs();
            Enumeration<ZipArchiveEntry> zipEntries = zip.getEntries();
            if (zipEntries == null)
                throw new IOException("Invalid zip file: " + zipFile.getAbsolutePath());
            while (zipEntries.hasMoreElements()) {
                ZipArchiveEntry entry = zipEntries.nextElement();
                if (!entry.isDirectory()) {
                    // Each entry name goes through resolveZipEntry, which throws if the resolved
                    // path lands outside outputDir. A name such as "../x" therefore aborts the
                    // whole extraction.
                    File entryFile = resolveZipEntry(outputDir, entry.getName());
                    // Parent folders are created here because a file entry can appear before its
                    // directory entry, or with no directory entry at all.
                    entryFile.getParentFile().mkdirs();
                    // A failed entry ends the extraction with its IOException.
                    try (ReadableByteChannel rbc = Channels.newChannel(zip.getInputStream(entry));
                            FileChannel fc = new FileOutputStream(entryFile).getChannel()) {
                        // transferFrom may copy fewer bytes than requested, so a second call
                        // continues from offset n for the remaining entry.getSize() - n bytes.
                        long n = fc.transferFrom(rbc, 0L, entry.getSize());
                        if (n < entry.getSize())
                            n += fc.transferFrom(rbc, n, entry.getSize() - n);
                        unzippedFilesList.add(entryFile);
                    }
                } else {
                    // Directory entries are resolved and checked the same way before their folders
                    // are created.
                    resolveZipEntry(outputDir, entry.getName()).mkdirs();
                }
            }
            // On success the zip is closed here; the catch closes it on IOException before
            // rethrowing.
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (zip != null)
                zip.close();
            throw e;
        }
        return unzippedFilesList.toArray(new File[0]);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and accepts the target
     * directory itself or anything beneath it. A separator is appended before the prefix test, so
     * a sibling such as out2 does not pass as being under out. Any other result throws
     * IOException.
     */
    private static File resolveZipEntry(File outputDir, String entryName) throws IOException {
        File entryFile = new File(outputDir, entryName);
        String dirPath = outputDir.getCanonicalPath();
        String entryPath = entryFile.getCanonicalPath();
        if (!entryPath.equals(dirPath) && !entryPath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator))
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        return entryFile;
    }

    /**
     * Writes a single-entry archive beside inputFile, named by appending ".zip", so report.csv
     * becomes report.csv.zip; the entry uses the bare file name, not its path. Names the default
     * encoding cannot represent fall back to UTF-8, with Unicode extra fields. IOExceptions are
     * printed and rethrown, and both streams are closed in finally.
     */
    public static void zipFile(File inputFile) throws IOException {
        ZipArchiveOutputStream zos = null;
        FileInputStream in = null;
        try {
            zos = new ZipArchiveOutputStream(new FileOutputStream(inputFile.getAbsolutePath() + ".zip"));
            zos.setFallbackToUTF8(true);
            zos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
            byte[] buffer = new byte[2156];
            int len = 0;
            in = new FileInputStream(inputFile);
            zos.putArchiveEntry(new ZipArchiveEntry(inputFile.getName()));
            while ((len = in.read(buffer)) != -1)
                zos.write(buffer, 0, len);
            zos.closeArchiveEntry();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null)
                in.close();
            if (zos != null)
                zos.close();
        }
    }

    /**
     * Replaces any same-named file in targetDir, then renames source into it. Unlike moveFile, the
     * renameTo result is neither checked nor logged.
     */
    public static void moveFileToDirectory(File source, File targetDir) {
        File targetFile = ProbePaths.getFile(targetDir.getAbsolutePath(), source.getName());
        if (targetFile.exists())
            targetFile.delete();
        source.renameTo(targetFile);
    }

    /**
     * The target is deleted first because File.renameTo's behaviour with an existing target
     * depends on the platform. A failed rename is logged as an error, not thrown.
     */
    public static void moveFile(File source, File target) {
        if (target.exists())
            target.delete();
        if (!source.renameTo(target))
            AppLogger.error("Not able to move (%s) file to (%s) file.", source.getAbsolutePath(), target.getAbsolutePath());
    }

    /**
     * Applies the moveFileToDirectory steps to each array element, with no null checks and no
     * per-file catch, so one exception stops the loop.
     */
    public static void moveFiles(File[] sourceFiles, File targetDir) {
        for (File source : sourceFiles) {
            File targetFile = ProbePaths.getFile(targetDir.getAbsolutePath(), source.getName());
            if (targetFile.exists())
                targetFile.delete();
            source.renameTo(targetFile);
        }
    }

    /**
     * Deletes each file or empty directory; the delete results are not checked.
     */
    public static void deleteFiles(File[] files) {
        for (File file : files)
            file.delete();
    }

    /**
     * A null collection or directory is a no-op, and an exception on one file is traced before the
     * loop moves on to the next.
     */
    public static void moveFiles(Collection<File> files, File targetDir) {
        if (files == null || targetDir == null)
            return;
        for (File source : files) {
            try {
                File targetFile = ProbePaths.getFile(targetDir.getAbsolutePath(), source.getName());
                if (targetFile.exists())
                    targetFile.delete();
                source.renameTo(targetFile);
            } catch (Exception e) {
                AppLogger.trace(e, "Error while moving the file: %s", source.getAbsolutePath());
            }
        }
    }

    /**
     * A null collection is a no-op. Missing files are skipped, and an exception on one file is
     * traced before the loop continues.
     */
    public static void deleteFiles(Collection<File> files) {
        if (files == null)
            return;
        for (File file : files) {
            try {
                if (file.exists())
                    file.delete();
            } catch (Exception e) {
                AppLogger.trace(e, "Error while deleting the file: %s", file.getAbsolutePath());
            }
        }
    }

    /**
     * Takes the DateFormat from the provider and delegates to the overload below.
     */
    public static File[] sortFilesByDate(File[] files, String regex, DateFormatProvider dateFormat) {
        return sortFilesByDate(files, regex, dateFormat.get());
    }

    /**
     * Orders files oldest first by the date parsed from capture group 1 of the first regex match
     * in each name. Names with no match or an unparsable date sort after every dated file and keep
     * their array order among themselves. Files with equal dates come out in reverse array order.
     */
    public static File[] sortFilesByDate(File[] files, String regex, final DateFormat dateFormat) {
        final Pattern pattern = Pattern.compile(regex);
        Comparator<File> comparator = new Comparator<File>() {

            @Override
            public int compare(File o1, File o2) {
                Matcher matcher = pattern.matcher(o1.getName());
                String f1 = null;
                String f2 = null;
                if (matcher.find())
                    f1 = matcher.group(1);
                // An undated o1 sorts after o2, and a dated o1 sorts before an undated o2, which
                // pushes every undated file to the end.
                if (f1 == null)
                    return 1;
                Date d1 = null;
                try {
                    d1 = dateFormat.parse(f1);
                } catch (ParseException e) {
                    AppLogger.log("CORLE_APPUTIL_<COL>_FILE_FORMAT_NOT_PROPER<COL>_COULD_NOT_PARSE_DATE_FROM_FILE_NAME_<COL>_%S", o1.getName());
                    return 1;
                }
                matcher = pattern.matcher(o2.getName());
                if (matcher.find())
                    f2 = matcher.group(1);
                if (f2 == null)
                    return -1;
                Date d2 = null;
                try {
                    d2 = dateFormat.parse(f2);
                } catch (ParseException e) {
                    AppLogger.log("CORLE_APPUTIL_<COL>_FILE_FORMAT_NOT_PROPER<COL>_COULD_NOT_PARSE_DATE_FROM_FILE_NAME_<COL>_%S", o2.getName());
                    return -1;
                }
                // Returning -1 on ties rather than 0 keeps the TreeSet from treating equal-dated
                // files as duplicates and dropping them; a newly added file with an equal date
                // lands before the existing one.
                return (d1.compareTo(d2) <= 0) ? -1 : 1;
            }
        };
        Set<File> sortedFiles = new TreeSet<File>(comparator);
        for (File f : files)
            sortedFiles.add(f);
        return sortedFiles.toArray(new File[0]);
    }

    /**
     * Writes content in the platform default charset via FileWriter, replacing the file.
     * Try-with-resources closes the writer, and an IOException is logged through java.util.logging
     * at SEVERE rather than through AppLogger.
     */
    public static void writeTextFile(File file, String content) {
        try {
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(content);
            }
        } catch (IOException ex) {
            Logger.getLogger(AppUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Overwrites rather than appends.
     */
    public static boolean writeFileText(String filePath, String content) {
        return writeFileText(filePath, content, false);
    }

    /**
     * Creates the file if missing and returns false unless it is both readable and writable.
     * Content is UTF-8 encoded and either replaces the file or follows its existing bytes,
     * depending on append. Returns true when writing, flushing and closing raise no exception.
     */
    public static boolean writeFileText(String filePath, String content, boolean append) {
        File file = new File(filePath);
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                AppLogger.trace(e, "error creating file %s", file.getAbsolutePath());
            }
        // A failed createNewFile above is only traced; this check then returns false because a
        // missing file is not readable.
        if (!file.canRead() || !file.canWrite()) {
            AppLogger.debug("file %s does not have permission for reading and writing.", file.getAbsolutePath());
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, append);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedWriter writer = new BufferedWriter(osw);
            writer.write(content);
            // The flush must come before fos is closed: closing the underlying stream first would
            // leave the BufferedWriter's buffered text unwritten.
            writer.flush();
            fos.close();
            osw.close();
            writer.close();
        } catch (Exception e) {
            AppLogger.trace(e, "Error while file content into %s", filePath);
            return false;
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                }
        }
        return true;
    }

    /**
     * Returns the index of the first character at or after startIndex that is not a space, tab, LF
     * or CR, or text.length() if only such characters remain; ("  ab", 0) gives 2. A null text, or
     * a start at or past the end, returns startIndex unchanged.
     */
    public static int skipWhitespace(String text, int startIndex) {
        if (text == null || startIndex >= text.length())
            return startIndex;
        for (int i = startIndex; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
                return i;
        }
        return text.length();
    }

    /**
     * Empties dir depth-first, deleting each subdirectory after its own contents, while dir itself
     * stays. The count adds the entries listed at each level: a dir holding a.txt and sub/ with
     * b.txt returns 2 + 1 = 3. It counts entries attempted, since the delete results are ignored.
     */
    public static int deleteDirectoryContents(File dir) {
        if (!dir.isDirectory())
            return 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        int nDeleted = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                nDeleted += deleteDirectoryContents(file);
                file.delete();
                continue;
            }
            file.delete();
        }
        return nDeleted;
    }

    /**
     * Deletes only the direct subdirectories of dir whose name contains the text, with their
     * contents, and leaves files alone. The count starts at every direct entry of dir, matched or
     * not, then adds the nested entries of each deleted subdirectory. For x.log, tmp_1/ holding 2
     * files, and keep/, with contains "tmp", it returns 3 + 2 = 5.
     */
    public static int clearDirectories(File dir, String contains) {
        AppLogger.log(LogLevel.info, "Clear function called for %s", contains);
        if (!dir.isDirectory())
            return 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        int nDeleted = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                if (file.getName().contains(contains)) {
                    AppLogger.log(LogLevel.debug, "Deleting directory %s", file);
                    nDeleted += deleteDirectoryContents(file);
                    file.delete();
                }
            }
        }
        return nDeleted;
    }

    /**
     * Removes every subdirectory of dir with its contents, whatever its name, but only those plain
     * files whose name contains nameContains. For a_x.txt, b.txt and sub/ holding 1 file, with
     * "_x", it deletes a_x.txt and sub, keeps b.txt, and returns 3 + 1 = 4.
     */
    public static int clearFilesMatching(File dir, String nameContains) {
        if (!dir.isDirectory())
            return 0;
        File[] files = dir.listFiles();
        if (files == null)
            return 0;
        int nDeleted = files.length;
        for (File file : files) {
            if (file.isDirectory()) {
                nDeleted += deleteDirectoryContents(file);
                file.delete();
                continue;
            }
            if (file.getName().contains(nameContains))
                file.delete();
        }
        return nDeleted;
    }

    /**
     * Deletes bottom-up and, unlike deleteDirectoryContents, removes dir itself. It stops at the
     * first failure and returns false, leaving the rest in place. Null or a missing path returns
     * false; otherwise the result is that of the final delete.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir == null || !dir.exists())
            return false;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success)
                    return false;
            }
        }
        return dir.delete();
    }

    /**
     * A null or empty regex matches everything. The regex must match the whole name, since matches
     * is used rather than find, so "log" matches only a file named exactly log while ".*\.log"
     * matches app.log.
     */
    public static File[] listFilesMatching(String rootDir, String matchingRegEx) {
        if (isEmpty(matchingRegEx))
            matchingRegEx = ".*";
        Pattern pattern = Pattern.compile(matchingRegEx);
        return listFilesMatching(new File(rootDir), pattern);
    }

    /**
     * Lists direct children only, subdirectories included when their names match, with no
     * recursion. Returns null when rootDir is null or not an existing directory; File.listFiles
     * also returns null on an IO error.
     */
    public static File[] listFilesMatching(File rootDir, Pattern matchingPattern) {
        if (rootDir == null || !rootDir.isDirectory() || !rootDir.exists())
            return null;
        final Pattern filterPattern = (matchingPattern != null) ? matchingPattern : Pattern.compile(".*");
        return rootDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                try {
                    // Encoding the name to UTF-8 and back leaves valid text unchanged, while
                    // String.getBytes replaces unpaired surrogate chars with '?'. UTF-8 is a
                    // charset every Java platform must support, so the catch below is not reached
                    // for it.
                    String fileName = new String(pathname.getName().getBytes("UTF-8"), "UTF-8");
                    return filterPattern.matcher(fileName).matches();
                } catch (UnsupportedEncodingException e) {
                    AppLogger.log(LogLevel.debug, "AppUtil :: Exception %s in listFiles", e.toString());
                    AppLogger.trace(e, "");
                    return false;
                }
            }
        });
    }

    /**
     * Replaces each colon, backslash, slash, asterisk, question mark, double quote, angle bracket
     * and pipe with '^', so "a:b/c" becomes "a^b^c"; spaces, dots and other characters are kept.
     */
    public static String sanitizeWithCaret(String s) {
        return s.replace(':', '^').replace('\\', '^').replace('/', '^').replace('*', '^').replace('?', '^').replace('"', '^').replace('<', '^').replace('>', '^').replace('|', '^');
    }

    /**
     * Returns a Date that, read in the default zone, shows the wall-clock time that source's
     * default-zone reading would have in destinationTimeZone, if that reading were taken as a time
     * in sourceTimeZone. With a UTC source zone and a UTC+2 destination, a Date showing 10:00:00
     * locally comes back showing 12:00:00 locally. The pattern has seconds precision, so
     * milliseconds are dropped; a null source or any failure returns null.
     */
    public static Date convertTimeZone(Date source, TimeZone sourceTimeZone, TimeZone destinationTimeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        SimpleDateFormat sourceDateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        sourceDateFormatter.setTimeZone(sourceTimeZone);
        SimpleDateFormat destinationDateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        destinationDateFormatter.setTimeZone(destinationTimeZone);
        try {
            if (source == null)
                return null;
            // Read inside out: format in the default zone, reparse those digits as sourceTimeZone
            // time, format that instant in destinationTimeZone, then reparse the digits in the
            // default zone.
            return simpleDateFormat.parse(destinationDateFormatter.format(sourceDateFormatter.parse(simpleDateFormat.format(source))));
        } catch (Exception e) {
            AppLogger.trace(e, "");
            return null;
        }
    }

    /**
     * Formats the converted Date with the fixed pattern yyyyMMdd_HHmmss in the default zone, so a
     * time part of 100000 in the example above becomes 120000.
     */
    public static String formatConvertedDate(Date source, TimeZone sourceTimeZone, TimeZone destinationTimeZone, DateFormat dateFormat) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return simpleDateFormat.format(convertTimeZone(source, sourceTimeZone, destinationTimeZone));
    }

    /**
     * Expects source in the fixed yyyyMMdd_HHmmss form, read in the default zone, then shifts it
     * as convertTimeZone does. Unparsable text is traced and gives null.
     */
    public static Date parseConvertedDate(String source, DateFormat dateFormat, TimeZone sourceTZ, TimeZone destinationTimeZone) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date date;
        try {
            date = simpleDateFormat.parse(source);
        } catch (ParseException e) {
            AppLogger.trace(e, "");
            return null;
        }
        return convertTimeZone(date, sourceTZ, destinationTimeZone);
    }

    /**
     * Replaces each backslash, slash, colon, asterisk, double quote, question mark, angle bracket
     * and pipe with an underscore, one for one, so the length is kept: "a/b:c" becomes "a_b_c".
     */
    public static String sanitizeFileName(String fileName) {
        return fileName.replaceAll("[\\\\/:*\"?<>|]", "_");
    }

    /**
     * Creates targetFileName and fills it through zipEntries, with entry names relative to srcDir.
     * When no file was added, deletion of the archive is attempted. Errors are logged, not thrown,
     * and the stream is closed in finally.
     */
    public static void zipDirectory(String targetFileName, String srcDir, boolean hierarchy, String[] skipEntries) {
        ZipArchiveOutputStream zout = null;
        try {
            zout = new ZipArchiveOutputStream(new FileOutputStream(targetFileName));
            zout.setFallbackToUTF8(true);
            zout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
            int count = zipEntries(srcDir, srcDir, zout, hierarchy, skipEntries);
            AppLogger.debug("zipCount:" + count);
            if (count == 0) {
                File file = new File(targetFileName);
                if (file.exists())
                    file.delete();
            }
        } catch (Exception e) {
            AppLogger.log(LogLevel.debug, "Exception %s in zipDir", e.toString());
            AppLogger.trace(e, "");
        } finally {
            if (zout != null)
                try {
                    zout.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Same as the overload above, except that Japanese-locale entry names are encoded as
     * Shift-JIS. The stream is closed before the empty-archive check, so the delete acts on a
     * finished file.
     */
    public static void zipDirectory(Locale appLocale, String targetFileName, String srcDir, boolean hierarchy, String[] skipEntries) {
        ZipArchiveOutputStream zout = null;
        try {
            zout = new ZipArchiveOutputStream(new FileOutputStream(targetFileName));
            zout.setFallbackToUTF8(true);
            zout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
            // Locale.toString gives language_COUNTRY, such as ja_JP, so the underscore is swapped
            // before the case-insensitive comparison. A locale with a variant gives a longer
            // string and keeps the default encoding.
            if (null != appLocale && "ja-jp".equalsIgnoreCase(appLocale.toString().replace('_', '-'))) {
                zout.setEncoding("Shift-JIS");
            }
            int count = zipEntries(srcDir, srcDir, zout, hierarchy, skipEntries);
            zout.close();
            AppLogger.debug("zipCount:" + count);
            if (count == 0) {
                File file = new File(targetFileName);
                if (file.exists())
                    file.delete();
            }
        } catch (Exception e) {
            AppLogger.trace(e, LogCategory.report, "Exception %s in zipDir", e.toString());
        } finally {
            if (zout != null)
                try {
                    zout.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Adds each non-skipped file under path to zout and returns how many were added, recursing
     * into subdirectories when hierarchy is true. A file or directory is skipped when its name
     * contains any skipEntries string as a substring, which prunes whole subtrees. Any exception
     * is logged and ends the walk at that level, returning the count so far; an outer level then
     * carries on.
     */
    public static int zipEntries(String path, String srcDir, ZipArchiveOutputStream zout, boolean hierarchy, String[] skipEntries) {
        AppLogger.debug("Calling zip for " + path);
        int zipCount = 0;
        try {
            File dir = new File(path);
            if (!dir.exists() || !dir.isDirectory()) {
                AppLogger.warn("zipDir - directory %s doesn't exist", path);
                return zipCount;
            }
            String[] entryNames = dir.list();
            int bytesRead = 0;
            byte[] buffer = new byte[2156];
            for (int i = 0; i < entryNames.length; i++) {
                File f = new File(dir, entryNames[i]);
                boolean skipRequired = false;
                if (skipEntries != null)
                    for (int j = 0; j < skipEntries.length; j++) {
                        if (f.getName().indexOf(skipEntries[j]) >= 0) {
                            skipRequired = true;
                            break;
                        }
                    }
                if (skipRequired)
                    continue;
                // Without hierarchy, subdirectories are left out and only files directly under
                // path are archived.
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    // Without hierarchy, subdirectories are left out and only files directly under
                    // path are archived.
                    if (hierarchy)
                        zipCount += zipEntries(filePath, srcDir, zout, hierarchy, skipEntries);
                    continue;
                }
                try (FileInputStream fis = new FileInputStream(f)) {
                    // The substring drops srcDir plus one separator, so srcDir out and file
                    // out/sub/a.txt give the entry sub/a.txt. This relies on f's path starting
                    // with srcDir, which holds when path was built from srcDir as zipDirectory
                    // does.
                    ZipArchiveEntry zae = new ZipArchiveEntry((srcDir != null) ? f.getPath().substring(srcDir.length() + 1) : f.getPath());
                    zout.putArchiveEntry(zae);
                    zipCount++;
                    while ((bytesRead = fis.read(buffer)) != -1)
                        zout.write(buffer, 0, bytesRead);
                }
                zout.closeArchiveEntry();
            }
        } catch (Exception e) {
            AppLogger.log(LogLevel.debug, "Exception %s in zipDir", e.toString());
            AppLogger.trace(e, "");
        }
        return zipCount;
    }

    /**
     * Standard Base64 with padding and no line breaks, so bytes {1, 2, 3} give "AQID"; null gives
     * "".
     */
    public static String toBase64(byte[] buffer) {
        if (buffer == null)
            return "";
        return DatatypeConverter.printBase64Binary(buffer);
    }

    /**
     * Returns the first run of eight digits, an underscore and six digits found anywhere in the
     * name, or "" if none: "log_12345678_123456.txt" gives "12345678_123456".
     */
    public static String extractTimestamp(String filename) {
        Pattern pattern = Pattern.compile("(\\d{8}_\\d{6})");
        Matcher matcher = pattern.matcher(filename);
        String timestampStr = null;
        if (matcher.find())
            timestampStr = matcher.group(1);
        if (timestampStr == null)
            return "";
        return timestampStr;
    }

    /**
     * Keeps the eight-digit part before the underscore of that timestamp, giving "12345678" for
     * the name above, or "" when there is no timestamp.
     */
    public static String extractDate(String filename) {
        String date = extractTimestamp(filename);
        if (!isEmpty(date))
            return date.substring(0, date.indexOf("_"));
        return "";
    }

    /**
     * Returns the text before the first underscore, so "probe_x_y" gives "probe"; null or empty
     * input gives "".
     */
    public static String extractPrefix(String input) {
        if (!isEmpty(input))
            return input.substring(0, input.indexOf("_"));
        return "";
    }

    /**
     * Splits on commas without trimming and drops empty pieces and duplicates, so "a,,b,a" gives
     * {a, b} while "a, b" keeps " b" with its space. The HashSet has no defined order.
     */
    public static Set<String> splitToSet(String text) {
        Set<String> values = new HashSet<>();
        if (!isEmpty(text)) {
            String[] arr = text.split(",");
            if (arr != null)
                for (String s : arr) {
                    if (!isEmpty(s))
                        values.add(s);
                }
        }
        return values;
    }

    /**
     * Skips null and empty values, so no doubled or leading commas appear: [a, "", b] gives "a,b"
     * in the collection's iteration order.
     */
    public static String joinWithComma(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (!isEmpty(v))
                if (sb.length() == 0) {
                    sb.append(v);
                } else {
                    sb.append(",");
                    sb.append(v);
                }
        }
        return sb.toString();
    }

    /**
     * Runtime.exec(String) splits cmd on whitespace and starts it without a shell, so pipes and
     * quotes are passed literally. Stdout is read fully before stderr. Any stderr text, even from
     * a command that succeeds, is thrown as an Exception in place of returning the stdout. The
     * exit code is not checked.
     */
    public static String execCommand(String cmd) throws Exception {
        Process p = Runtime.getRuntime().exec(cmd);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
        String output = "";
        String error = "";
        String s;
        while ((s = stdInput.readLine()) != null)
            output = output + s + "\n";
        while ((s = stdError.readLine()) != null)
            error = error + s + "\n";
        if (error.length() > 0)
            throw new Exception(error);
        return output;
    }

    /**
     * Prefixes regex metacharacters with a backslash, so "a.b(1)" becomes "a\.b\(1\)"; ']' and '-'
     * are copied unchanged.
     */
    public static String escapeRegex(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[' || ch == '\\' || ch == '^' || ch == '$' || ch == '.' || ch == '|' || ch == '?' || ch == '*' || ch == '+' || ch == '(' || ch == ')' || ch == '{' || ch == '}')
                out.append("\\");
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * Formats date with the server format, parses that text with the format from getUtcDf, and
     * formats the resulting instant with the user format. Returns null when no user format is
     * configured; a ParseException from the middle step propagates.
     */
    public static String toUserDateString(Date date) throws ParseException {
        if (AppProperties.getUserDf() == null)
            return null;
        return AppProperties.getUserDf().format(AppProperties.getUtcDf().parse(AppProperties.getServerDf().format(date)));
    }

    /**
     * Runs the same chain as toUserDateString, then parses the user-format text back with the
     * server format. That last parse succeeds only if the server format can read text the user
     * format produces. Null date or no user format returns null.
     */
    public static Date toUserDate(Date date) throws ParseException {
        if (AppProperties.getUserDf() == null)
            return null;
        if (date == null)
            return null;
        return AppProperties.getServerDf().parse(AppProperties.getUserDf().format(AppProperties.getUtcDf().parse(AppProperties.getServerDf().format(date))));
    }

    /**
     * Formats userDate with the server format and passes the text on, so that text must also be
     * readable by the user format.
     */
    public static Date toDbDate(Date userDate) throws ParseException {
        if (AppProperties.getUserDf() == null)
            return null;
        return toDbDate(AppProperties.getServerDf().format(userDate));
    }

    /**
     * Runs toUserDate's chain in reverse: parse with the user format, format with the getUtcDf
     * format, then parse with the server format.
     */
    public static Date toDbDate(String userDateStr) throws ParseException {
        if (AppProperties.getUserDf() == null)
            return null;
        return AppProperties.getServerDf().parse(AppProperties.getUtcDf().format(AppProperties.getUserDf().parse(userDateStr)));
    }

    /**
     * Exercises both toDbDate overloads: args[0] is parsed with yyyy-MM-dd HH:mm for the Date path
     * and passed raw to the String path. Any failure, including a missing argument, prints the
     * stack trace.
     */
    public static void main(String[] args) {
        try {
            Date userDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(args[0]);
            System.out.println(userDateTime);
            System.out.println("To db date " + toDbDate(args[0]));
            System.out.println("To db date " + toDbDate(userDateTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans linearly because the set's own contains is case-sensitive; a null target gives false,
     * since equalsIgnoreCase(null) is false.
     */
    public static boolean containsIgnoreCase(String target, Set<String> set) {
        for (String s : set) {
            if (s.equalsIgnoreCase(target))
                return true;
        }
        return false;
    }

    /**
     * Covers a wider set than sanitizeWithCaret, adding semicolon, hash, ampersand and both
     * parentheses, all mapped to '-', so "a&b(c)" becomes "a-b-c-".
     */
    public static String sanitizeFileNameDashes(String s) {
        return s.replace(':', '-').replace('\\', '-').replace('/', '-').replace('*', '-').replace('?', '-').replace('"', '-').replace(';', '-').replace('#', '-').replace('<', '-').replace('>', '-').replace('|', '-').replace('"', '-').replace('&', '-').replace(')', '-').replace('(', '-');
    }

    /**
     * True only when name contains none of the listed characters. Because the list includes the
     * dot, "report" passes but "report.txt" does not; an empty name passes.
     */
    public static boolean isValidFileName(String name) {
        return (!name.contains("]") && !name.contains("[") && !name.contains(">") && !name.contains("<") && !name.contains(":") && !name.contains("\\") && !name.contains("/") && !name.contains("*") && !name.contains(".") && !name.contains("?") && !name.contains("\"") && !name.contains(";") && !name.contains("#") && !name.contains("&") && !name.contains("|") && !name.contains("!") && !name.contains(")") && !name.contains("("));
    }

    /**
     * Counts angle and square brackets only; parentheses and braces are not checked.
     */
    public static boolean hasBrackets(String str) {
        return (str.contains("<") || str.contains(">") || str.contains("[") || str.contains("]"));
    }

    /**
     * Formats each value with the DecimalFormat pattern, "#.##" by default, joined by separator.
     * Double.MIN_VALUE is written as an empty slot, so [1.5, MIN_VALUE, 2.456] with "," gives
     * "1.5,,2.46". A null or empty list gives "".
     */
    public static String joinDoubles(List<Double> values, String separator, String format) {
        if (values == null || values.size() == 0)
            return "";
        if (isEmpty(format))
            format = "#.##";
        DecimalFormat df = new DecimalFormat(format);
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Double v : values) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            if (v != Double.MIN_VALUE)
                sb.append(df.format(v));
        }
        return sb.toString();
    }

    /**
     * Integer.MIN_VALUE is written as an empty slot, so [1, MIN_VALUE, 3] with "-" gives "1--3"; a
     * null or empty list gives "".
     */
    public static String joinIntegers(List<Integer> values, String separator) {
        if (values == null || values.size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (int v : values) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            if (v != Integer.MIN_VALUE)
                sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Matches the whole string: an optional minus, digits, and an optional dot followed by digits.
     * "-12.5" passes, while "+1", ".5", "5." and "1e3" fail.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("([-])?\\d+([.]\\d+)?");
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }

    /**
     * Accepts requestTime from 60000 ms before systemTime up to systemTime itself, both ends
     * inclusive; a future request time fails. With systemTime 100000, values 40000 to 100000 pass.
     */
    public static boolean isRequestTimeValid(long requestTime, long systemTime) {
        if (requestTime > systemTime || systemTime - requestTime > 60000L) {
            AppLogger.debug(LogCategory.probe, "Invalid Request Time: [%d] OR System Time: [%d]", requestTime, systemTime);
            return false;
        }
        return true;
    }

    /**
     * Loads a fresh ProbeLicense on each call and checks whether any key's first space-separated
     * word equals probeType, ignoring case, so a key "X extra" grants "x". A load failure is
     * traced and counts as not licensed.
     */
    public static boolean isProbeLicensed(String probeType) {
        boolean isLicensReq = false;
        ProbeLicense pl = null;
        try {
            pl = new ProbeLicense();
            pl.load();
        } catch (Exception e) {
            AppLogger.trace(e, LogCategory.probe, "");
            return false;
        }
        for (String str : pl.getKeys()) {
            if (str.split(" ")[0].equalsIgnoreCase(probeType)) {
                isLicensReq = true;
                break;
            }
        }
        if (!isLicensReq)
            AppLogger.debug(LogCategory.probe, "ProbeType: [%s] is not supported as valid licensed probe.", probeType);
        return isLicensReq;
    }

    /**
     * Writes props to a .temp file beside the target, copies a non-empty existing file to name.old
     * in the temp folder, then moves the temp file over the target. A write failure therefore
     * leaves the original untouched. IOExceptions from writing propagate, while the final move
     * logs rather than throws.
     */
    public static boolean storeProperties(File file, Properties props) throws IOException {
        File temp = ProbePaths.getFile(file.getParent(), file.getName() + ".temp");
        File backupFile = ProbePaths.getFile(ProbePaths.getTempFolder().getAbsolutePath(), file.getName() + ".old");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(temp);
            props.store(os, null);
        } catch (IOException e) {
            throw e;
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }
        // The backup is skipped for a missing or zero-length file, so an empty file never replaces
        // an earlier backup.
        if (file.exists() && file.length() > 0L)
            copyFile(file, backupFile);
        moveFile(temp, file);
        AppLogger.info("saved the file :%s , size:%d", file.getAbsolutePath(), file.length());
        return true;
    }

    /**
     * Returns null both for a missing file and for a read or parse error, and an empty file gives
     * an empty Properties. Properties.load from a stream reads ISO-8859-1 with unicode escapes.
     */
    public static Properties loadProperties(File file) {
        if (!file.exists())
            return null;
        Properties props = new Properties();
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            props.load(is);
            return props;
        } catch (Exception e) {
            AppLogger.trace(e, "Error in loading properties file %s", file.getAbsolutePath());
            return null;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    AppLogger.trace(e, "Error in closing input stream while loading prop file %s", file.getAbsolutePath());
                }
        }
    }

    /**
     * Overwrites file directly, with no temp file or backup, using the current time as the header
     * comment. Null arguments or a write error return false.
     */
    public static boolean storeProperties(Properties props, File file) {
        if (props == null || file == null)
            return false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            props.store(fos, new Date().toString());
            return true;
        } catch (Exception e) {
            AppLogger.trace(e, "Error in loading properties file %s", file.getAbsolutePath());
            return false;
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e) {
                    AppLogger.trace(e, "Error in closing output stream while storing prop file %s", file.getAbsolutePath());
                }
        }
    }

    /**
     * Text without a capital U is accepted as is. Otherwise the bracket pattern is applied
     * repeatedly, and every captured part must parse as a double, with at least one match
     * required. "[U1-U2]" and "[U-1-U2]" use the first alternative, "[U5]" the second; "[Ux]" and
     * a lone "U" give false.
     */
    public static boolean isValidUnicodeFormat(String str) {
        boolean flag = false;
        try {
            if (str.contains("U")) {
                String pattern = "\\[U\\-?(.*?)-U(.*?)\\]|\\[U\\-?(.*?)\\]";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(str);
                while (m.find()) {
                    String level0 = m.group(1);
                    String level1 = m.group(2);
                    String level2 = m.group(3);
                    if (level0 != null)
                        Double.parseDouble(level0);
                    if (level1 != null)
                        Double.parseDouble(level1);
                    if (level2 != null)
                        Double.parseDouble(level2);
                    flag = true;
                }
            } else {
                flag = true;
            }
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    /**
     * The result depends only on the seed, and a null seed uses 100000000. Negative values are
     * negated, except Integer.MIN_VALUE, whose negation overflows and stays negative.
     */
    public static Integer randomIntFromSeed(Long seed) {
        if (seed == null)
            seed = 100000000L;
        int returnVal = new Random(seed).nextInt();
        if (returnVal < 0)
            returnVal = -returnVal;
        return returnVal;
    }

    /**
     * Overlays values from the named file onto configValues, but only for keys configValues
     * already has, including keys from its defaults via stringPropertyNames; other keys in the
     * file are ignored. Returns false when the file is missing, configValues is null, or reading
     * fails.
     */
    public static boolean loadPropertiesInto(String configName, Properties configValues) {
        File configFile = ProbePaths.getFile(configName);
        if (!configFile.exists() || configValues == null)
            return false;
        Properties props = new Properties();
        FileInputStream is = null;
        try {
            is = new FileInputStream(configFile);
            props.load(is);
            for (String key : configValues.stringPropertyNames()) {
                if (props.containsKey(key))
                    configValues.setProperty(key, props.getProperty(key));
            }
            return true;
        } catch (Exception ex) {
            AppLogger.log(LogLevel.exception, "Exception found while loading the properties from path [%s]. Error: [%s].", configFile, ex.getMessage());
            AppLogger.trace(ex, "AppUtil:loadProperties: Error while loading the properties from path [%s].", configFile);
            return false;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ex) {
                    AppLogger.log(LogLevel.exception, "Exception on closing Input Stream. Error: [%s].", ex.getMessage());
                    AppLogger.trace(ex, "AppUtil:loadProperties: Error on closing Input Stream");
                }
        }
    }

    /**
     * Returns the part before the first '#', so "name#2" gives "name"; null or empty gives "".
     */
    public static String substringBeforeHash(String key) {
        if (isEmpty(key) || key.length() == 0)
            return "";
        return key.substring(0, key.indexOf('#'));
    }

    /**
     * A key counts when it contains '#' and does not contain "R:" anywhere, so "a#1" is true and
     * "R:a#1" is false.
     */
    public static boolean isHashKey(String key) {
        return (key.contains("#") && !key.contains("R:"));
    }

    /**
     * Backslashes become slashes first, so a Windows-style path yields its last segment on any
     * platform: dir\sub\a.txt gives "a.txt".
     */
    public static String getFileNameFromPath(String path) {
        if (isEmpty(path))
            return "";
        path = path.replace('\\', '/');
        return new File(path).getName();
    }

    /**
     * With no blockSize, the size comes from AppProperties: the percent-counter key when
     * dataCounterType is "Percent" in any case, otherwise the general key, each defaulting to
     * 1440. A given blockSize is parsed with the same 1440 fallback, so "abc" gives 1440 and " 60
     * " gives 60.
     */
    public static int getBlockSize(String blockSize, String dataCounterType) {
        if (blockSize == null)
            return ("Percent".equalsIgnoreCase(dataCounterType) ? AppProperties.getInt("app.db.block.size.of.percent.counter.for.perf", 1440) : AppProperties.getInt("app.db.block.size.for.perf", 1440));
        return parseInt(blockSize, 1440);
    }
}
