/*
 * Exercises the installer end to end and piece by piece. Installer.main runs with standard output
 * captured, and the files it writes under a temporary directory are read back and checked.
 * Failures are checked through the static error location that Installer exposes after each call,
 * together with the printed message. Smaller tests drive the argument parser, the validators, the
 * directory checkers, the runner with an injected messenger, and the desktop-directory reader and
 * parser directly. Because System.out is swapped globally and the error location is static, each
 * check reads them straight after the call under test.
 */
package inst;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerTest {
    /**
     * JUnit injects a fresh empty directory for each test, so installs never see files left by
     * another test.
     */
    @TempDir Path tmp;

    /**
     * Runs the action with System.out redirected to an in-memory UTF-8 buffer and returns what was
     * printed. The finally block restores the previous stream even when an assertion inside the
     * action throws, so later output is not lost.
     */
    static String capture(Runnable action){
        PrintStream old=System.out;
        ByteArrayOutputStream bytes=new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(bytes,true,StandardCharsets.UTF_8));
        try{
            action.run();
        }finally{
            System.setOut(old);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static String read(Path path) throws Exception{
        return Files.readString(path,StandardCharsets.UTF_8);
    }

    @Test
    void usageIsPrintedForHelpOrAWrongArgumentCount(){
        String usage="命令格式:java -jar qhs3.2-inst.jar --InstPath=安装目录 --JavaProgPath=可执行程序java的绝对路径";
        assertEquals(usage,capture(() -> Installer.main(new String[]{"--Help"})).trim());
        Path dir=tmp.resolve("one");
        // A single argument counts as a wrong argument count: the usage text is printed and no
        // install directory is created.
        assertEquals(usage,capture(() -> Installer.main(new String[]{"--InstPath="+dir})).trim());
        assertFalse(Files.exists(dir));
    }

    @Test
    void installWritesPayloadConfigsPageAndScripts() throws Exception{
        Path dir=tmp.resolve("a/qhs");
        // Counts this process's open file descriptors on Linux, so that the check after the
        // install can spot resource streams left unclosed.
        int openFiles=new File("/proc/self/fd").list().length;
        // The install path is given with a trailing slash, yet the messages below expect exactly
        // one slash before each file name.
        String out=capture(() -> Installer.main(new String[]{"--InstPath="+dir+"/","--JavaProgPath=/usr/bin/java"}));
        assertEquals(0,Installer.getErrorLocation());
        assertEquals(openFiles,new File("/proc/self/fd").list().length,"resource streams left open");
        for (String file:new String[]{"bin/serverStarter.jar","bin/qhs.jar","bin/shutdown.jar","sslFiles/httpServer.ks","free-instance-data.txt"}){
            assertTrue(read(dir.resolve(file)).startsWith("Stand-in for "+file),file);
            assertTrue(out.contains("正在创建"+dir+"/"+file+"文件..."),file);
        }
        for (int n=1;n<=8;n++){
            byte[] base=Files.readAllBytes(dir.resolve("config"+n+"/base.xml"));
            // Each base.xml must begin with the same three fixed bytes.
            assertArrayEquals(new byte[]{(byte)0xef,(byte)0xbb,(byte)0xbf},java.util.Arrays.copyOf(base,3));
            assertTrue(Files.exists(dir.resolve("config"+n+"/shutdown.xml")));
            for (String script:new String[]{"startup"+n+".sh","shutdown"+n+".sh"}){
                // The pattern rwxr-x--x is mode 0751: the owner can read, write and run the
                // script, the group can read and run it, and others can only run it.
                assertEquals("rwxr-x--x",PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve(script))));
                String text=read(dir.resolve(script));
                assertTrue(text.startsWith("#!/bin/bash\n") && text.contains("\"/usr/bin/java\"") && text.contains(dir+"/config"+n),script);
            }
        }
        // Instance 3 is used as the sample: its base.xml is expected to hold ports 9030 and 10030
        // on CRLF-ended lines, and its shutdown.xml port 15030.
        String base=read(dir.resolve("config3/base.xml"));
        assertTrue(base.contains("<Port>9030</Port>\r\n") && base.contains("<Port>10030</Port>\r\n"));
        assertTrue(base.contains("<DocumentRoot>"+dir+"/documentRoot</DocumentRoot>"));
        assertTrue(base.contains("<KeyStore>"+dir+"/sslFiles/httpServer.ks</KeyStore>"));
        assertTrue(read(dir.resolve("config3/shutdown.xml")).contains("<Port>15030</Port>"));
        assertTrue(read(dir.resolve("documentRoot/index.html")).contains(dir+"/config[1-8]目录"));
        assertTrue(out.contains("安装成功。"));
        assertTrue(out.contains("启动qhs的脚本："+dir+"/startup[1-8].sh。"));
        assertTrue(out.contains("终止qhs的脚本："+dir+"/shutdown[1-8].sh，"));
    }

    @Test
    void writeFailureMidInstallStopsWith9040() throws Exception{
        Path dir=Files.createDirectories(tmp.resolve("q"));
        // A plain file named config1 blocks creation of that directory, so writing
        // config1/base.xml fails. The install then stops at location 9040 and never prints the
        // success line.
        Files.writeString(dir.resolve("config1"),"x");
        String out=capture(() -> Installer.main(new String[]{"--InstPath="+dir,"--JavaProgPath=/usr/bin/java"}));
        assertEquals(9040,Installer.getErrorLocation());
        assertTrue(out.contains("错误：不能创建"+dir+"/config1/base.xml文件。"));
        assertFalse(out.contains("安装成功"));
    }

    @Test
    void runnerUsesTheMessengerItIsGiven(){
        Path dir=tmp.resolve("r");
        List<String> messages=new ArrayList<>();
        Installer.Messenger messenger=new Installer.Messenger(){
            public void print(String message){ messages.add(message); }
            public void printError(String message){ messages.add("E:"+message); }
        };
        Installer.Arguments args=new Installer.Arguments(new String[]{"--InstPath="+dir,"--JavaProgPath=/usr/bin/java"});
        Installer.InstallerRunner runner=new Installer.InstallerRunner(
            new String[]{Installer.StepIds.ARGUMENTS,Installer.StepIds.MESSENGER},new Object[]{args,messenger});
        // With an explicit messenger, every progress and success message goes to the list, and
        // standard output receives only one line separator.
        String out=capture(() -> assertTrue(runner.run(false)));
        assertEquals(System.lineSeparator(),out);
        assertTrue(messages.contains("正在创建"+dir+"/bin/qhs.jar文件..."));
        assertTrue(messages.contains("安装成功。"));
        assertTrue(Files.exists(dir.resolve("config8/shutdown.xml")));
    }

    @Test
    void windowsIsRefused() throws Exception{
        // Finds the compiled classes directory so that a child JVM can load Installer.
        String classes=new File(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Path dir=tmp.resolve("w");
        // A separate process lets os.name be overridden without touching the test JVM. The refusal
        // still exits with status 0, and nothing is created.
        Process process=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","-Dos.name=Windows 10","-cp",classes,
            "inst.Installer","--InstPath="+dir,"--JavaProgPath=/usr/bin/java").redirectErrorStream(true).start();
        String out=new String(process.getInputStream().readAllBytes(),StandardCharsets.UTF_8);
        assertEquals(0,process.waitFor());
        assertEquals("错误：本安装包只用于Linux操作系统。",out.trim());
        assertFalse(Files.exists(dir));
    }

    /**
     * Runs ArgsValidator, requires it to fail with the given error location, and returns the
     * trimmed message it printed.
     */
    static String validate(int code,String... args){
        String out=capture(() -> assertFalse(new Installer.ArgsValidator().validate(false,new Installer.Arguments(args),new Installer.DirectoryChecker(),new Installer.ConsoleMessenger())));
        assertEquals(code,Installer.getErrorLocation());
        return out.trim();
    }

    @Test
    void badInputIsRefusedWithItsCode() throws Exception{
        String java="--JavaProgPath=/usr/bin/java";
        assertEquals("错误：未使用--InstPath参数说明安装目录。",validate(1020,java));
        Path file=Files.writeString(tmp.resolve("file"),"x");
        assertEquals("错误：“"+file+"”不是目录。",validate(1030,"--InstPath="+file,java));
        String inst="--InstPath="+tmp.resolve("i");
        assertEquals("错误：未使用--JavaProgPath参数说明可执行程序java的绝对路径。",validate(1070,inst));
        assertEquals("错误：“/no/java”文件不存在。",validate(1080,inst,"--JavaProgPath=/no/java"));
        assertEquals("错误：“"+tmp+"”不是一个文件。",validate(1090,inst,"--JavaProgPath="+tmp));
        assertEquals("错误：“"+file+"”文件不可执行。",validate(1100,inst,"--JavaProgPath="+file));
        // A missing install directory is created during validation, even when the later java-path
        // check fails.
        assertTrue(Files.isDirectory(tmp.resolve("i")));
        // DirectoryChecker refuses an existing regular file and records location 2020.
        capture(() -> assertFalse(new Installer.DirectoryChecker().checkDirectory(file.toString(),new Installer.ConsoleMessenger())));
        assertEquals(2020,Installer.getErrorLocation());
        // The runner, given arguments with no install path and no messenger, fails at location
        // 9010.
        capture(() -> assertFalse(new Installer.InstallerRunner(new String[]{Installer.StepIds.ARGUMENTS},new Object[]{new Installer.Arguments(new String[]{java})}).run(false)));
        assertEquals(9010,Installer.getErrorLocation());
    }

    @Test
    void argumentsParsing(){
        // The last --InstPath wins and loses its trailing slash ("/b/c/" becomes "/b/c"). The
        // unrecognised "x" is ignored.
        Installer.Arguments args=new Installer.Arguments(new String[]{"--InstPath=/a/","--InstPath=/b/c/","--JavaProgPath=/j","x"});
        assertEquals("/b/c",args.installPath);
        assertEquals("/j",args.javaProgPath);
        assertFalse(args.help);
        // Options with empty values leave their fields null, and --Help alone sets the help flag.
        args=new Installer.Arguments(new String[]{"--InstPath=","--JavaProgPath=","--Help"});
        assertNull(args.installPath);
        assertNull(args.javaProgPath);
        assertTrue(args.help);
    }

    @Test
    void directoriesCheckerCreatesAndStopsAtTheFirstFailure() throws Exception{
        Installer.DirectoriesChecker checker=new Installer.DirectoriesChecker();
        Installer.Messenger messenger=new Installer.ConsoleMessenger();
        Path nested=tmp.resolve("x/y/z");
        // The first path is the base that must be a directory. The listed paths are created with
        // their parents, as x/y/z shows.
        assertTrue(checker.checkDirectories(new Installer.DirectoryChecker(),tmp.toString(),new String[]{nested.toString()},messenger));
        assertTrue(Files.isDirectory(nested));
        String file=Files.writeString(tmp.resolve("f"),"x").toString();
        String missing=tmp.resolve("never").toString();
        // A base that is a file fails at 3010 before any listed directory is created.
        capture(() -> assertFalse(checker.checkDirectories(new Installer.DirectoryChecker(),file,new String[]{missing},messenger)));
        assertEquals(3010,Installer.getErrorLocation());
        assertFalse(Files.exists(Path.of(missing)));
        // Listed paths are handled in order. The file fails at 3020, so the missing path after it
        // is never created.
        String out=capture(() -> assertFalse(checker.checkDirectories(new Installer.DirectoryChecker(),tmp.toString(),new String[]{file,missing},messenger)));
        assertEquals(3020,Installer.getErrorLocation());
        assertEquals("错误：“"+file+"”不是目录。",out.trim());
        assertFalse(Files.exists(Path.of(missing)));
    }

    @Test
    void desktopDirIsReadFromUserDirs() throws Exception{
        Path config=Files.createDirectories(tmp.resolve("home/.config"));
        // The commented line must be skipped. $HOME is expected to expand from the process
        // environment, not from the home argument passed to the reader.
        Files.writeString(config.resolve("user-dirs.dirs"),"# XDG_DESKTOP_DIR=\"/wrong\"\nXDG_DESKTOP_DIR=\"$HOME/Desktop\"\n");
        Installer.UserDirsReader reader=new Installer.UserDirsReader();
        byte[] bytes=reader.readUserDirs(null,tmp.resolve("home").toString());
        assertEquals(System.getenv("HOME")+"/Desktop",new Installer.DesktopDirParser().parseDesktopDir(bytes));
        // An explicit config directory is read directly, and the home argument is then ignored. An
        // empty config directory yields null.
        assertArrayEquals(bytes,reader.readUserDirs(config.toString(),"/nowhere"));
        assertNull(reader.readUserDirs("",tmp.toString()));
    }

    @Test
    void desktopDirParserRules(){
        // Leading whitespace, spaces around "=" and CRLF endings are accepted.
        assertEquals("/data/Desk",parse("\t XDG_DESKTOP_DIR = \"/data/Desk\"\r\n"));
        // The key counts only at the start of a line, so the "/x" after "A=1" is skipped and
        // "/real" is returned.
        assertEquals("/real",parse("A=1 XDG_DESKTOP_DIR=\"/x\"\r\nXDG_DESKTOP_DIR=\"/real\""));
        assertNull(parse("# XDG_DESKTOP_DIR=\"/x\""));
        // An empty value, a relative value, a missing "=" or quotes, another key and null input
        // all yield null.
        assertNull(parse("XDG_DESKTOP_DIR=\"\"\n"));
        assertNull(parse("XDG_DESKTOP_DIR=\"Desktop\"\n"));
        assertNull(parse("XDG_DESKTOP_DIR /x\nOTHER=1"));
        assertNull(parse("XDG_DOWNLOAD_DIR=\"/d\"\n"));
        assertNull(new Installer.DesktopDirParser().parseDesktopDir(null));
    }

    static String parse(String text){
        return new Installer.DesktopDirParser().parseDesktopDir(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void paddedZeroSuffix(){
        // The cases show that digits after the last underscore must all be zeros, and an empty
        // tail is accepted. Without an underscore, the whole string must be zeros.
        assertTrue(Installer.isPaddedZeroSuffix("11_0"));
        assertTrue(Installer.isPaddedZeroSuffix("11_"));
        assertTrue(Installer.isPaddedZeroSuffix("000"));
        assertTrue(Installer.isPaddedZeroSuffix(""));
        assertFalse(Installer.isPaddedZeroSuffix("11_01"));
        assertFalse(Installer.isPaddedZeroSuffix("110"));
    }
}
