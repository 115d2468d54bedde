/*
 * Installs the server distribution into a chosen directory on Linux. It checks the command-line
 * options, then copies the packaged files listed in a digest manifest. It then writes numbered
 * config directories, each holding base.xml and shutdown.xml, followed by an index page and
 * matching startup and shutdown shell scripts. InstallerRunner runs these steps in that fixed
 * order; each step sits behind a small interface, so a caller can pass a replacement under a
 * StepIds key, and any step not passed gets a default. Steps report through a Messenger and stop
 * at the first failure. One static errorLocation is cleared when a step starts and set to a
 * numeric code where it fails; a caller then writes its own code over the inner one.
 */
package inst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;

public class Installer {
    /**
     * Computed once at class load from the os.name system property, using a case-insensitive
     * substring match, so any name containing "windows" counts; main refuses to run when it is
     * true.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").
        toLowerCase().
        indexOf("windows")>=0;

    //“-”开始的参数用于命令行程序
    public static final String INST_PATH_OPTION="--InstPath";//安装目录路径

    /**
     * Same prefix-plus-"=" form as the install path option; ArgsValidator requires it only when
     * not on Windows.
     */
    public static final String JAVA_PROG_PATH_OPTION="--JavaProgPath";//java程序文件的路径

    /**
     * Matched by exact string equality, with no "=" or value after it.
     */
    public static final String HELP_OPTION="--Help";//获取帮助信息

    private static final String ICON_FILE_NAME="qhs.png";

    /**
     * Used to build the installer jar name shown in the usage text, as this value followed by
     * "-inst.jar".
     */
    public static final String PRODUCT_VERSION="qhs3.2";
    public static final String CREATING_SHORTCUT_MESSAGE="正在创建快捷方式...";
    public static final String SHORTCUT_FAILED_MESSAGE="不能创建快捷方式。";

    /**
     * Number of side-by-side server instances the installer prepares. Indexes 1 to 8 become the
     * config directory suffix, the script number and a port offset of ten per index, so base ports
     * 9010 to 9080, TLS ports 10010 to 10080 and shutdown ports 15010 to 15080 never collide.
     */
    public static final int CONFIG_COUNT=8;

    /**
     * Shared by every step. Each step resets it to zero on entry and sets a code on failure; the
     * code of the step that failed first is replaced by its caller's code. For example, an
     * unwritable install directory sets 2030, then ArgsValidator sets 1030, then run sets 9010.
     */
    private static int errorLocation;

    private static void clearErrorLocation(){
        errorLocation=0;
    }

    public static int getErrorLocation(){
        return errorLocation;
    }

    /**
     * Parses raw command-line strings into the install path, the java path and the help flag.
     * Unknown arguments are ignored, and a repeated option keeps its last value.
     */
    public static class Arguments{
        public final String installPath,javaProgPath;
        public final boolean help;
        public Arguments(String[] args){
            String installPath=null;
            String javaProgPath=null;
            boolean help=false;
            // The "=" check plus the length test means an option given with nothing after "=" is
            // ignored, so its field stays null and later fails validation as missing.
            for (String arg:args){
                String prefix=INST_PATH_OPTION+"=";
                if (arg.startsWith(prefix) && arg.length()>prefix.length()){
                    installPath=arg.substring(prefix.length());
                    // Strips one trailing separator so later path joins do not double it:
                    // "--InstPath=/opt/qhs/" yields "/opt/qhs". Only one is removed, and
                    // "--InstPath=/" becomes the empty string.
                    if (installPath.charAt(installPath.length()-1)==File.separatorChar){
                        installPath=installPath.substring(0,installPath.length()-1);
                    }
                }else{
                    prefix=JAVA_PROG_PATH_OPTION+"=";
                    // Checked only when the argument did not start with the install path prefix;
                    // the java path is kept exactly as given, without trimming a trailing
                    // separator.
                    if (arg.startsWith(prefix) && arg.length()>prefix.length()){
                        javaProgPath=arg.substring(prefix.length());
                    }else if (arg.equals(HELP_OPTION)){
                        help=true;
                    }
                }
            }
            this.installPath=installPath;
            this.javaProgPath=javaProgPath;
            this.help=help;
        }
    }

    /**
     * Output channel for every step. print is for progress and usage text, printError is for
     * failure reasons; ConsoleMessenger is the default.
     */
    public static interface Messenger{
        public void print(String message);
        public void printError(String message);
    }
    /**
     * Checks one directory and may create it as a side effect; returns false after reporting
     * through the messenger.
     */
    public static interface DirectoryChecking{
        public boolean checkDirectory(String dir,Messenger messenger);
    }
    /**
     * Checks the install path and then a list of further directories through a supplied
     * single-directory checker.
     */
    public static interface DirectoriesChecking{
        public boolean checkDirectories(DirectoryChecking checker,String installPath,String[] dirs,Messenger messenger);
    }
    /**
     * Creates the file at a path and returns a sink for it, or null after reporting.
     * setErrorMessage replaces the default failure text, and the writers pass null first to
     * restore the default.
     */
    public static interface FileOpening{
        public void setErrorMessage(String message);
        public FileSinking open(String filePath,Messenger messenger);
    }
    /**
     * Byte writer for one opened file. write returns false after reporting, and close must be
     * called once writing ends, which the writers do in finally blocks.
     */
    public static interface FileSinking{
        public void setErrorMessage(String message);
        public boolean write(byte[] bytes,Messenger messenger);
        public void close();
    }
    public static interface ArgsValidating{
        public boolean validate(boolean isWindows,Arguments args,DirectoryChecking checker,Messenger messenger);
    }
    public static interface BaseConfigWriting{
        public boolean writeBaseConfig(
            String filePath,
            FileOpening opener,
            String docRoot,
            String ks,
            String password,
            int configIndex,
            Messenger messenger
        );
    }
    public static interface ShutdownConfigWriting{
        public boolean writeShutdownConfig(
            String filePath,
            FileOpening opener,
            String installPath,
            int configIndex,
            Messenger messenger
        );
    }
    /**
     * Writes the start and stop script sets. The path getters are meant to be read after
     * writeScripts, since ScriptSetWriter sets them only while writing.
     */
    public static interface ScriptSetProvider{
        public boolean writeScripts(
            Arguments args,
            FileOpening startScriptOpener,
            FileOpening stopScriptOpener,
            FileOpening manageScriptOpener,
            Messenger messenger
        );
        public String getStartScriptPath();
        public String getStopScriptPath();
        public String getExtraScriptPath();
    }
    /**
     * Returns the raw bytes of the XDG user directories file, or null if it cannot be read.
     */
    public static interface UserDirsReading{
        public byte[] readUserDirs(String xdgConfigHomePath,String userHomePath);
    }
    /**
     * Extracts the desktop directory path from user-dirs file bytes, or returns null when no
     * usable entry is found.
     */
    public static interface DesktopDirParsing{
        public String parseDesktopDir(byte[] xdgUserDirectoryBytes);
    }
    public static interface ShortcutWriting{
        public boolean writeShortcut(
            Arguments args,
            UserDirsReading reader,
            DesktopDirParsing parser,
            FileOpening opener,
            String multipleStartScriptPath,
            String multipleStopScriptPath,
            Messenger messenger
        );
    }
    public static interface IndexPageWriting{
        public boolean writeIndexPage(String installPath, String documentRoot, FileOpening opener, Messenger messenger);
    }
    /**
     * Default argument check, run first by InstallerRunner. It succeeds only when help was not
     * requested, the install directory exists or can be created and is writable, and, off Windows,
     * the java path names an existing executable regular file.
     */
    public static class ArgsValidator implements ArgsValidating{
        public boolean validate(boolean isWindows,Arguments args,DirectoryChecking checker,Messenger messenger){
            clearErrorLocation();
            // Help is handled as a failure with its own code, so a help request stops the run
            // before anything is written.
            if (args.help){
                messenger.print("命令格式:");
                messenger.print("java -jar "+PRODUCT_VERSION+"-inst.jar "
                    + INST_PATH_OPTION+"=安装目录 "
                    + JAVA_PROG_PATH_OPTION+"=可执行程序java的绝对路径"
                );
                errorLocation=1010;
                return false;
            }

            String installPath=args.installPath;
            // A missing install path and an empty one differ: null means the option was absent,
            // while empty comes from "--InstPath=/" after the trailing separator was removed.
            if (installPath==null){
                messenger.printError("未使用"+INST_PATH_OPTION+"参数说明安装目录。");
                errorLocation=1020;
                return false;
            }

            //以“/”作安装目录是为了通过安装目录检查
            if (installPath.length()==0 && !isWindows){
                // Only the local copy is changed; args.installPath stays empty, so later joins
                // such as installPath plus "/bin" still produce absolute paths like "/bin".
                installPath="/";
            }
            // Passes the same messenger so the checker prints its own reason; its inner code is
            // then replaced by 1030.
            if (!checker.checkDirectory(installPath,messenger)){
                errorLocation=1030;
                return false;
            }

            // On Windows the java path is not needed, so none of the java checks run there.
            if (!isWindows){
                String javaProgPath=args.javaProgPath;
                if (javaProgPath==null){
                    messenger.printError("未使用"+JAVA_PROG_PATH_OPTION+"参数说明可执行程序java的绝对路径。");
                    errorLocation=1070;
                    return false;
                }
                File javaProgFile=new File(javaProgPath);

                //检查java程序是否存在
                if (!javaProgFile.exists()){
                    messenger.printError("“"+javaProgPath+"”文件不存在。");
                    errorLocation=1080;
                    return false;
                }

                //检查java程序是否是文件
                if (!javaProgFile.isFile()){
                    messenger.printError("“"+javaProgPath+"”不是一个文件。");
                    errorLocation=1090;
                    return false;
                }

                // canExecute tests the current process's permission, so a java binary that only
                // another user can run fails here.
                if (!javaProgFile.canExecute()){
                    messenger.printError("“"+javaProgPath+"”文件不可执行。");
                    errorLocation=1100;
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Default single-directory check. A missing directory is created together with any missing
     * parents, and a newly created one is not tested further for writability.
     */
    public static class DirectoryChecker implements DirectoryChecking{
        public DirectoryChecker(){
        }
        /**
         * 检查目录是否存在，如果不存在则创建目录
         * 检查目录是否可写
         */
        public boolean checkDirectory(String dir,Messenger messenger){
            clearErrorLocation();
            File dirFile=new File(dir);
            if (!dirFile.exists()){
                // mkdirs reports false both when creation fails and when another process created
                // the directory in the meantime; both cases are reported as a failure to create.
                if (!dirFile.mkdirs()){
                    messenger.printError("不能创建“"+dir+"”目录。");
                    errorLocation=2010;
                    return false;
                }
            }else{
                if (!dirFile.isDirectory()){
                    messenger.printError("“"+dir+"”不是目录。");
                    errorLocation=2020;
                    return false;
                }
                if (!dirFile.canWrite()){
                    messenger.printError("“"+dir+"”目录不可写。");
                    errorLocation=2030;
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Stops at the first directory that fails, so later entries are not created. Code 3010 marks
     * the install path and 3020 any listed directory.
     */
    public static class DirectoriesChecker implements DirectoriesChecking{
        public boolean checkDirectories(DirectoryChecking checker,String installPath,String[] dirs,Messenger messenger){
            clearErrorLocation();
            if (!checker.checkDirectory(installPath,messenger)){
                errorLocation=3010;
                return false;
            }
            for (String dir:dirs){
                if (!checker.checkDirectory(dir,messenger)){
                    errorLocation=3020;
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Scans from the end and reports whether everything after the last underscore is zeros.
     * "11_00" and "11_" give true, "11_01" gives false. A string with no underscore gives true
     * only if it is all zeros or empty: "000" and "" are true, "110" is false.
     */
    public static boolean isPaddedZeroSuffix(String version){
        for (int i=version.length()-1;i>-1;i--){
            char ch=version.charAt(i);
            if (ch=='_'){
                return true;
            }else if (ch!='0'){
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps one FileOutputStream opened in the constructor. A failure to open throws from the
     * constructor instead of returning false, which FileOpener catches.
     */
    public static class FileSink implements FileSinking{
        private final String filePath;
        private final FileOutputStream stream;
        private String errorMessage=null;
        public FileSink(String filePath) throws Exception{
            this.filePath=filePath;
            // Opening the stream creates the file or truncates an existing one, so rerunning the
            // installer replaces earlier content.
            this.stream=new FileOutputStream(filePath);
        }
        public boolean write(byte[] bytes,Messenger messenger){
            try{
                stream.write(bytes);
                return true;
            }catch (Exception ex){
                // A custom message set through setErrorMessage replaces the default text that
                // names the file path.
                messenger.printError(
                    errorMessage!=null ?
                        errorMessage :
                        "不能写入到“"+filePath+"”文件。"
                );
                return false;
            }
        }
        /**
         * Close errors are swallowed, so callers cannot tell whether buffered data reached disk at
         * close time.
         */
        public void close(){
            try{
                stream.close();
            }catch (Exception ex){
            }
        }
        public void setErrorMessage(String errorMessage){
            this.errorMessage=errorMessage;
        }
    }

    /**
     * Default opener. It creates the parent directories of the target path and returns a new
     * FileSink, turning any exception into a printed message and a null return.
     */
    public static class FileOpener implements FileOpening{
        private String errorMessage=null;
        public FileSinking open(String path,Messenger messenger){
            try{
                int lastFileSeparatorIndex=path.lastIndexOf(File.separatorChar);
                // The parent part is everything before the last separator; when the path ends with
                // a separator this step is skipped, and the FileSink constructor then fails on the
                // directory.
                if (lastFileSeparatorIndex<path.length()-1){
                    Files.createDirectories(Paths.get(path.substring(0,lastFileSeparatorIndex)));
                }
                // Any exception from directory creation or from opening the stream lands in the
                // catch below, so the caller sees only null.
                return new FileSink(path);
            }catch (Exception e){
                messenger.printError(
                    errorMessage!=null ?
                        errorMessage :
                        "不能创建"+path+"文件。"
                );
                return null;
            }
        }
        public void setErrorMessage(String errorMessage){
            this.errorMessage=errorMessage;
        }
    }

    /**
     * Builds the full base.xml text for one instance. The document root, keystore path and
     * password are inserted as-is, without XML escaping. Ports are derived from configIndex: index
     * 3 gives a plain port of 9030 and a TLS port of 10030. The log file goes into the user's home
     * directory as qhs-log-3.txt.
     */
    public static String buildBaseConfig(
        String docRoot,
        String ks,
        String password,//明文密码
        int configIndex
    ){
        // Lines end with CRLF, and the log file path uses the JVM's user.home property and
        // separator at install time, not at server run time.
        return
            ""
            +"<!--\r\n"
            +"    本文件存放基本配置。基本配置说明的缓存区尺寸、部件长度的默认单位为字节。\r\n"
            +"-->"+"\r\n"+"\r\n"
            +"<Config>"+"\r\n"
            +"   <!--DocumentRoot元素值说明文档根目录-->"+"\r\n"
            +"   <DocumentRoot>"+docRoot+"</DocumentRoot>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       SingleThreadModel元素值说明qhs是否以单线程模型运行。"+"\r\n"
            +"       SingleThreadModel元素值等于true表示qhs以单线程模型运行。在单线程模型，qhs把所有事务(例如："+"\r\n"
            +"       接收http请求、分析http请求、构建http答复、发送http答复、URL重写、调用服务模块等等)放在同"+"\r\n"
            +"       一个线程执行。在单线程模型，在qhs运行的过程中，只要用户代码及其引用的jar包不直接、间接地另"+"\r\n"
            +"       创建线程，就可以避免出现各种线程问题。"+"\r\n"
            +"\r\n"
            +"       SingleThreadModel元素值等于false表示qhs以多线程模型运行。"+"\r\n"
            +"\r\n"
            +"       单线程模型只存在于付费的qhs实例，免费的qhs实例不具有单线程模型。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <SingleThreadModel>false</SingleThreadModel>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ConcurrentStreamMaxCount元素值说明交错传输的流的允许最大个数。"+"\r\n"
            +"       http2协议规定，允许多个流(Stream)交错在一起并传输给对方。传输数据给qhs时，如果交错在一起的流的个数"+"\r\n"
            +"       大于ConcurrentStreamMaxCount元素值，qhs就关闭连接。或者，对于一个连接，如果qhs连续处理的http"+"\r\n"
            +"       请求次数等于ConcurrentStreamMaxCount元素值，qhs就关闭连接。"+"\r\n"
            +"\r\n"
            +"       ConcurrentStreamMaxCount元素值也提示了qhs在一个http处理线程创建相应个数的缓存区用于存放http请求(1个"+"\r\n"
            +"       最初形态的http请求由1个HeaderBlock部件以及1个可选的PayloadBody部件组成，两者尺寸的配置见下面的HTTPRequest"+"\r\n"
            +"       元素），例如：ConcurrentStreamMaxCount元素值等于7，qhs在一个http处理线程创建7个存放HeaderBlock部件"+"\r\n"
            +"       的缓存区以及7个存放PayloadBody部件的缓存区。"+"\r\n"
            +"\r\n"
            +"       注意：ConcurrentStreamMaxCount元素值不是用于设置SETTINGS帧内部的SETTINGS_MAX_CONCURRENT_STREAMS参数值。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ConcurrentStreamMaxCount>5</ConcurrentStreamMaxCount>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ThreadCount元素值说明要创建的http处理线程的个数。一个http处理线程负责"+"\r\n"
            +"       接收http请求、分析http请求、构建http答复、发送http答复、调用服务模块等事务。"+"\r\n"
            +"       只有SingleThreadModel元素值等于false，ThreadCount元素值才有效。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ThreadCount>3</ThreadCount>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       RequestDynamicTable元素用于设置存放请求头域(request header field)的动态表(简称为请求动态表)。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <RequestDynamicTable>"+"\r\n"
            +"      <!--"+"\r\n"
            +"           MaxSize元素值说明请求动态表的允许最大尺寸。"+"\r\n"
            +"           请求动态表的尺寸由浏览器等客户端发起并确定。如果客户端要求请求动态表的尺寸大于MaxSize元素值，"+"\r\n"
            +"           qhs就关闭连接。一个请求动态表与一个连接绑定。如果连接并发数为1234，则意味着要创建"+"\r\n"
            +"           为1234，则意味着要创建1234个请求动态表。创建1234个请求动态表的内存使用量是比较可观的，因此，"+"\r\n"
            +"           需要谨慎设置MaxSize元素值。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <MaxSize>4k</MaxSize>"+"\r\n"
            +"\r\n"
            +"      <!--"+"\r\n"
            +"           HeaderMaxCount元素值说明存放在请求动态表内部的请求头域的允许最大个数。"+"\r\n"
            +"           下面的126等于(1024*4/(1+32)+2)取整值。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <HeaderMaxCount>126</HeaderMaxCount>"+"\r\n"
            +"   </RequestDynamicTable>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ResponseDynamicTable元素用于设置存放答复头域(response header field)的动态表(简称为答复动态表)。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ResponseDynamicTable>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          MaxSize元素值说明答复动态表的允许最大尺寸。"+"\r\n"
            +"          答复动态表的尺寸由qhs发起并确定。一个答复动态表与一个连接绑定。如果连接并发数(见ConnectionM"+"\r\n"
            +"          axCount元素值)为3259，则意味着要创建3259个答复动态表。创建3259个答复动态表的内存使用量是比较"+"\r\n"
            +"          可观的，因此，需要谨慎设置MaxSize元素值。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <MaxSize>4k</MaxSize>"+"\r\n"
            +"\r\n"
            +"      <!--"+"\r\n"
            +"           HeaderMaxCount元素值说明存放在答复动态表内部的答复头域的允许最大个数。"+"\r\n"
            +"           下面的126等于(1024*4/(1+32)+2)取整值。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <HeaderMaxCount>126</HeaderMaxCount>"+"\r\n"
            +"   </ResponseDynamicTable>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ReceivingFrameMaxSize元素值用于设置qhs接收数据帧的允许最大尺寸。"+"\r\n"
            +"       在连接建立初期，qhs在发送给浏览器的SETTINGS帧的内部增加SETTINGS_MAX_FRAME_SIZE参数，"+"\r\n"
            +"       SETTINGS_MAX_FRAME_SIZE参数的值设置为ReceivingFrameMaxSize元素值。这样，"+"\r\n"
            +"       提示了浏览器把发送给qhs的数据帧的尺寸限定在1至ReceivingFrameMaxSize元素值之间。"+"\r\n"
            +"       Firefox58浏览器要求SETTINGS_MAX_FRAME_SIZE参数值必须等于或大于16k，否则，关闭连接。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ReceivingFrameMaxSize>16k</ReceivingFrameMaxSize>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       SendingFrameMaxSize元素值用于尝试确定qhs发送给浏览器的数据帧的允许最大尺寸。"+"\r\n"
            +"       qhs确定发送帧的允许最大尺寸的过程："+"\r\n"
            +"       (1)、在连接建立初期，如果浏览器发送给qhs的SETTINGS帧包含有SETTINGS_MAX_FRAME_SIZE参数，"+"\r\n"
            +"            qhs就确定SETTINGS_MAX_FRAME_SIZE参数值作为发送帧的允许最大尺寸。"+"\r\n"
            +"       (2)、在连接建立初期，如果浏览器发送给qhs的SETTINGS帧未包含有SETTINGS_MAX_FRAME_SIZE参数，"+"\r\n"
            +"            qhs就确定SendingFrameMaxSize元素值作为发送帧的允许最大尺寸。"+"\r\n"
            +"\r\n"
            +"   -->"+"\r\n"
            +"   <SendingFrameMaxSize>16k</SendingFrameMaxSize>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       SystemTray元素值说明是否在桌面创建系统驻留图标。"+"\r\n"
            +"       在桌面创建系统驻留图标的情况只适合于旧操作系统桌面（如：UbuntuKylin16、CentOS6-GNOME桌面）,"+"\r\n"
            +"       而不适合于最新的操作系统桌面（如：UbuntuKylin18、CentOS7-GNOME桌面、CentOS8-GNOME桌面），"+"\r\n"
            +"       因为JDK11不适应最新的操作系统桌面。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <SystemTray>false</SystemTray>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ServerSocket元素说明要创建的服务器套接字，服务器套接字用于接收http连接。"+"\r\n"
            +"       这里的服务器套接字接收的http连接(不来自浏览器)使用无Upgrade头域的direct-h2与客户端进行通信。"+"\r\n"
            +"       ServerSocket元素及其包含的内容是可以复制的。复制后的ServerSocket元素内部的Address、Port等"+"\r\n"
            +"       子元素应说明不同的地址、端口号。"+"\r\n"
            +"\r\n"
            +"       本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ServerSocket>"+"\r\n"
            +"      <!--Created元素值说明是否创建服务器套接字。-->"+"\r\n"
            +"      <Created>false</Created>"+"\r\n"
            +"      <!--Address元素值说明服务器套接字要绑定(bind)的网卡地址。-->"+"\r\n"
            +"      <Address>127.0.0.1</Address>"+"\r\n"
            +"      <!--Port元素值说明服务器套接字要绑定的端口号。-->"+"\r\n"
            +"      <Port>"+(9000+configIndex*10)+"</Port>"+"\r\n"
            +"      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->"+"\r\n"
            +"      <Backlog>200</Backlog>"+"\r\n"
            +"      <!--Block元素值说明是否对已接收的连接设置为阻塞型。-->"+"\r\n"
            +"      <Block>true</Block>"+"\r\n"
            +"      <!--Timeout元素值说明连接的接收、发送超时（单位为毫秒）。-->"+"\r\n"
            +"      <Timeout>200</Timeout>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          SleepTime元素值说明连接的最长睡眠时间（单位为毫秒）。超过最长睡眠时间，qhs就关闭连接。"+"\r\n"
            +"          有两种情况让连接进入睡眠："+"\r\n"
            +"          (1)、服务器套接字接收了来客户端的连接后，qhs不能从连接上接收http请求，连接就立即进入睡眠。"+"\r\n"
            +"          (2)、qhs在连接上发送http答复以后，不能从连接上接收http请求，连接就立即进入睡眠。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <SleepTime>300000</SleepTime>"+"\r\n"
            +"      <!--ConnectionMaxCount元素值说明服务器套接字能够接收的连接的允许最大个数(即连接的最大并发数)。-->"+"\r\n"
            +"      <ConnectionMaxCount>30</ConnectionMaxCount>"+"\r\n"
            +"      <!--RequestMaxTimes元素值说明一个连接能够接收请求的允许最大次数。-->"+"\r\n"
            +"      <RequestMaxTimes>100</RequestMaxTimes>"+"\r\n"
            +"   </ServerSocket>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       SSLServerSocket元素说明要创建的、使用TLS协议的服务器套接字，服务器套接字用于接收（来自浏览器的）连接。"+"\r\n"
            +"　　　　这里的连接使用h2进行通信。其余的说明见上面的关于ServerSocket元素的说明。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <SSLServerSocket>"+"\r\n"
            +"      <!--Created元素值说明是否创建服务器套接字。-->"+"\r\n"
            +"      <Created>true</Created>"+"\r\n"
            +"      <!--Address元素值说明服务器套接字要绑定的网卡地址。-->"+"\r\n"
            +"      <Address>127.0.0.1</Address>"+"\r\n"
            +"      <!--Port元素值说明服务器套接字要绑定的端口号。-->"+"\r\n"
            +"      <Port>"+(10000+configIndex*10)+"</Port>"+"\r\n"
            +"      <!--Backlog元素值说明正在排队的、有待服务器套接字接收的连接的允许最大个数。-->"+"\r\n"
            +"      <Backlog>200</Backlog>"+"\r\n"
            +"      <!--Block元素值说明是否对已接收的连接设置为阻塞型。-->"+"\r\n"
            +"      <Block>true</Block>"+"\r\n"
            +"      <!--Timeout元素值说明连接的接收、发送超时（单位为毫秒）。-->"+"\r\n"
            +"      <Timeout>200</Timeout>"+"\r\n"
            +"      <!--SleepTime元素值说明连接的最长睡眠时间。其余的说明见上面的关于“ServerSocket > SleepTime”元素的说明。-->"+"\r\n"
            +"      <SleepTime>300000</SleepTime>"+"\r\n"
            +"      <!--KeyStore元素值说明密钥库(keystore)文件的路径。-->"+"\r\n"
            +"      <KeyStore>"+ks+"</KeyStore>"+"\r\n"
            +"      <!--Password元素值说明解密密钥库文件的密码。-->"+"\r\n"
            +"      <Password>"+password+"</Password>"+"\r\n"
            +"      <!--AuthClient元素值说明是否要验证客户端的身份。-->"+"\r\n"
            +"      <AuthClient>false</AuthClient>"+"\r\n"
            +"      <!--ConnectionMaxCount元素值说明服务器套接字能够接收的连接的允许最大个数(即连接的最大并发数)。-->"+"\r\n"
            +"      <ConnectionMaxCount>30</ConnectionMaxCount>"+"\r\n"
            +"      <!--RequestMaxTimes元素值说明一个连接能够接收请求的允许最大次数。-->"+"\r\n"
            +"      <RequestMaxTimes>100</RequestMaxTimes>"+"\r\n"
            +"   </SSLServerSocket>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       HTTPRequest元素设置http请求的允许最大尺寸。"+"\r\n"
            +"       1个http请求的最初形态由1个HeaderBlock部件以及1个可选的PayloadBody部件组成。"+"\r\n"
            +"\r\n"
            +"       HTTPRequest元素的子元素值是内存敏感的，例如:"+"\r\n"
            +"       (1)、ConcurrentStreamMaxCount元素值等于8。"+"\r\n"
            +"       (2)、ThreadCount元素值等于5。"+"\r\n"
            +"       (3)、HeaderBlockBufferSize元素值等于9k。"+"\r\n"
            +"       (4)、PayloadBodyBufferSize元素值等于10k。"+"\r\n"
            +"       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于9k个字节，每个缓存区用于存放1个HeaderBlock部件。"+"\r\n"
            +"       qhs创建40(40=8*5)个缓存区，每个缓存区的尺寸等于10k个字节，每个缓存区用于存放1个PayloadBody部件。"+"\r\n"
            +"       要是在启动qhs时抛出OutOfMemory异常，需要在options.xml增加-Xms等JVM运行选项并重新启动qhs。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <HTTPRequest>"+"\r\n"
            +"      <!--"+"\r\n"
            +"         HeaderBlockBufferSize元素值说明存放HeaderBlock部件的缓存区的尺寸。"+"\r\n"
            +"         HeaderBlock部件由一个以上的http请求头域构成。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <HeaderBlockBufferSize>8k</HeaderBlockBufferSize>"+"\r\n"
            +"      <!--PayloadBodyBufferSize元素值说明存放PayloadBody部件的缓存区的尺寸。-->"+"\r\n"
            +"      <PayloadBodyBufferSize>10k</PayloadBodyBufferSize>"+"\r\n"
            +"   </HTTPRequest>"+"\r\n"
            +"\r\n"
            +"   <!--URIParser元素用于配置URI分析器。URI分析器既用于分析http请求内部的请求URI（Request-URI），也用于URL重写。-->"+"\r\n"
            +"   <URIParser>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          PathMaxLength元素值说明URI分析器能够容纳的、未转义（unescaped）的path部件的允许最大长度。"+"\r\n"
            +"          URI、URL（URL是URI的子集）的内部可选的包含有path部件。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <PathMaxLength>200</PathMaxLength>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          QueryMaxLength元素值说明URI分析器能够容纳的、已转义(escaped)的query部件的允许最大长度，长度值的后缀有“k”、“m”。"+"\r\n"
            +"          URI、URL的内部可选的包含有query部件。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <QueryMaxLength>80</QueryMaxLength>"+"\r\n"
            +"   </URIParser>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       ErrorResponseCreater元素说明用于创建错误答复创建器的类。在qhs启动的过程中，qhs尝试为所有http处理线程分别创建一个错误答复创建器。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <ErrorResponseCreater>"+"\r\n"
            +"      <!--Created元素值说明是否创建错误答复创建器。-->"+"\r\n"
            +"      <Created>false</Created>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          JarFile元素值说明包含有用于创建错误答复创建器的类的jar包的路径，即JarFile元素值说明的路径所指向的jar包"+"\r\n"
            +"          应包含有用于创建错误答复创建器的类。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <JarFile></JarFile>"+"\r\n"
            +"      <!--Class元素值说明用于创建错误答复创建器的类的完全限定名称。-->"+"\r\n"
            +"      <Class></Class>"+"\r\n"
            +"   </ErrorResponseCreater>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       URLRewriter元素说明用于创建URL重写器的类。在qhs启动的过程中，qhs尝试为所有http处理线程分别创建一个URL重写器。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <URLRewriter>"+"\r\n"
            +"      <!--Created元素值说明是否创建URL重写器。-->"+"\r\n"
            +"      <Created>false</Created>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          JarFile元素值说明包含有用于创建URL重写器的类的jar包的路径，即JarFile元素值说明的路径所指向的jar包"+"\r\n"
            +"          应包含有用于创建URL重写器的类。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <JarFile></JarFile>"+"\r\n"
            +"      <!--Class元素值说明用于创建URL重写器的类的完全限定名称。-->"+"\r\n"
            +"      <Class></Class>"+"\r\n"
            +"   </URLRewriter>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       DebugOutputer元素说明用于创建调试输出器的类。在qhs启动的过程中，qhs尝试创建一个全局的调试输出器，"+"\r\n"
            +"       此调试输出器为所有http处理线程引用。在qhs运行的过程中，qhs尝试把各种调试信息输出到调试输出器，"+"\r\n"
            +"       开发人员通过调试输出器可以了解qhs的工作过程，并为开发服务模块、URL重写器等模块排除错误。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <DebugOutputer>"+"\r\n"
            +"      <!--Created元素值说明是否创建调试输出器。-->"+"\r\n"
            +"      <Created>false</Created>"+"\r\n"
            +"      <!--"+"\r\n"
            +"          JarFile元素值说明包含有用于创建调试输出器的类的jar包的路径，即JarFile元素值说明的路径所指向的jar包"+"\r\n"
            +"          应包含有用于创建调试输出器的类。"+"\r\n"
            +"      -->"+"\r\n"
            +"      <JarFile></JarFile>"+"\r\n"
            +"      <!--Class元素值说明用于创建调试输出器的类的完全限定名称。-->"+"\r\n"
            +"      <Class></Class>"+"\r\n"
            +"   </DebugOutputer>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       LogFile元素值说明存放日志信息的文件（简称为log文件）的路径。"+"\r\n"
            +"       qhs尝试把各种配置、启动错误等信息写入到log文件。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <LogFile>"+System.getProperty("user.home")+File.separatorChar+"qhs-log-"+configIndex+".txt"+"</LogFile>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       LicenseServer元素说明lcs(即许可证服务器)的运行地址。本元素启动的网络功能只存在于付费的qhs实例而不存在于免费的qhs实例。"+"\r\n"
            +"       在付费的qhs实例，在qhs与cls的运行过程中，qhs与cls两者交换各种许可数据。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <LicenseServer>"+"\r\n"
            +"      <!--Enabled元素值说明qhs是否连接到lcs。-->"+"\r\n"
            +"      <Enabled>true</Enabled>"+"\r\n"
            +"      <!--Address元素值说明lcs运行所在的地址。-->"+"\r\n"
            +"      <Address>127.0.0.1</Address>"+"\r\n"
            +"      <!--Port元素值说明lcs运行时所绑定的端口。-->"+"\r\n"
            +"      <Port>30000</Port>"+"\r\n"
            +"   </LicenseServer>"+"\r\n"
            +"\r\n"
            +"</Config>"+"\r\n"
            +""
        ;
    }

    /**
     * Writes one instance's base.xml through the supplied opener, prefixed with a UTF-8 byte order
     * mark. Code 4010 means the file could not be created and 4020 means the write failed.
     */
    public static class BaseConfigWriter implements BaseConfigWriting{
        public boolean writeBaseConfig(
            String baseConfPath,
            FileOpening opener,
            String docRoot,
            String ks,//密钥库路径
            String password,//明文密码
            int configIndex,
            Messenger messenger
        ){
            clearErrorLocation();
            // Clears any message left on the shared opener by an earlier caller, so failures here
            // use the default text.
            opener.setErrorMessage(null);
            FileSinking sink=opener.open(baseConfPath,messenger);
            if (sink==null){
                errorLocation=4010;
                return false;
            }
            byte[] content=null;
            try{
                content=buildBaseConfig(docRoot,ks,password,configIndex).getBytes("utf-8");
                // Prepends the three-byte UTF-8 byte order mark (EF BB BF) by copying the encoded
                // text three bytes to the right into a larger array.
                byte[] contentWithBom=new byte[content.length+3];
                System.arraycopy(content,0,contentWithBom,3,content.length);
                contentWithBom[0]=(byte)0xef;
                contentWithBom[1]=(byte)0xbb;
                contentWithBom[2]=(byte)0xbf;
                content=contentWithBom;
            }catch (Exception e){
            }
            try{
                if (!sink.write(content,messenger)){
                    errorLocation=4020;
                    return false;
                }
            }finally{
                // Closing in finally also releases the file when the write fails and the method
                // returns early.
                sink.close();
            }
            return true;
        }
    }

    /**
     * Builds shutdown.xml for one instance. The shutdown port is 15000 plus ten times configIndex,
     * so index 2 gives 15020. The example command in the comment text names the shutdownN.sh
     * script under installPath, matching what ScriptSetWriter creates. The digest element is a
     * fixed literal.
     */
    public static String buildShutdownConfig(String installPath,int configIndex){
        return
            "<Config>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"      Enabled元素值说明是否开通qhs的Shutdown功能，Shutdown功能用于终止qhs的运行。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <Enabled>true</Enabled>"+"\r\n"
            +"\r\n"
            +"   <!--"+"\r\n"
            +"       Port元素值说明开通Shutdown功能时需要绑定的端口。如果Enabled值为true而且Port值为"+(15000+configIndex*10)+"，"+"\r\n"
            +"       在启动qhs的过程中，qhs创建服务器套接字并且把创建服务器套接字绑定到127.0.0.1:"+(15000+configIndex*10)+"地址。"+"\r\n"
            +"       用户可运行shutdown"+configIndex+".sh脚本连接127.0.0.1:"+(15000+configIndex*10)+"地址并且发送明文密码，从而终止qhs的运行。"+"\r\n"
            +"       当然，用户也可以自主开发一个程序用于连接127.0.0.1:"+(15000+configIndex*10)+"地址并且发送明文密码，从而终止qhs的运行。"+"\r\n"
            +"       需要明确的是，Shutdown功能只接收本机程序发送的数据，而不接收网络上远程主机发送的数据。"+"\r\n"
            +"   -->"+"\r\n"
            +"   <Port>"+(15000+configIndex*10)+"</Port>   "+"\r\n"
            +"   "+"\r\n"
            +"   <!--"+"\r\n"
            +"       PasswordDigest元素值说明明文密码的消息摘要，消息摘要来自sha256sum命令输出的结果。如，"+"\r\n"
            +"       在终端窗口输入以下命令："+"\r\n"
            +"       "+"\r\n"
            +"       echo 123abc | sha256sum;"+"\r\n"
            +"       1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d  -"+"\r\n"
            +"       "+"\r\n"
            +"       上面的123abc是明文密码，而1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d是消息摘要，"+"\r\n"
            +"       PasswordDigest元素值可设置为1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d，"+"\r\n"
            +"       PasswordDigest元素值的长度必须等于或大于20，如：1b8e84ccf80aae39e1ca。需要终止qhs的运行时，"+"\r\n"
            +"       可以在终端窗口运行shutdown"+configIndex+".sh脚本并且把123abc作为参数： "+"\r\n"
            +"      "+"\r\n"
            +"      "+installPath+File.separatorChar+"shutdown"+configIndex+".sh 123abc;"+"\r\n"
            +"      "+"\r\n"
            +"       也可以在终端窗口输入以下telnet命令以后再输入123abc并按回车键："+"\r\n"
            +"       "+"\r\n"
            +"       telnet 127.0.0.1 "+(15000+configIndex*10)+";    "+"\r\n"
            +"   -->"+"\r\n"
            +"   <PasswordDigest>1b8e84ccf80aae39e1ca16393920c801a8fb78c5ae8ce5e6a5d636baa3d9386d</PasswordDigest>"+"\r\n"
            +"</Config>"+"\r\n"
        ;
    }

    /**
     * Same open, encode, add byte order mark, write and close sequence as BaseConfigWriter, with
     * codes 10010 for open failure and 10020 for write failure.
     */
    public static class ShutdownConfigWriter implements ShutdownConfigWriting{
        public boolean writeShutdownConfig(String filePath,FileOpening opener,String installPath,int configIndex,Messenger messenger){
            clearErrorLocation();
            opener.setErrorMessage(null);
            FileSinking sink=opener.open(filePath,messenger);
            if (sink==null){
                errorLocation=10010;
                return false;
            }
            byte[] content=null;
            try{
                content=buildShutdownConfig(installPath,configIndex).getBytes("utf-8");
                byte[] contentWithBom=new byte[content.length+3];
                System.arraycopy(content,0,contentWithBom,3,content.length);
                contentWithBom[0]=(byte)0xef;
                contentWithBom[1]=(byte)0xbb;
                contentWithBom[2]=(byte)0xbf;
                content=contentWithBom;
            }catch (Exception e){
            }
            try{
                if (!sink.write(content,messenger)){
                    errorLocation=10020;
                    return false;
                }
            }finally{
                sink.close();
            }
            return true;
        }
    }

    /**
     * Writes a single UTF-8 index.html into the document root. Unlike the config files it has no
     * byte order mark, and the page declares its charset in a meta tag.
     */
    public static class IndexPageWriter implements IndexPageWriting{
        public boolean writeIndexPage(String installPath, String documentRoot, FileOpening opener, Messenger messenger){
            clearErrorLocation();
            opener.setErrorMessage(null);
            // The document root directory is created here if needed, because FileOpener makes
            // parent directories.
            FileSinking sink=opener.open(documentRoot+File.separatorChar+"index.html",messenger);
            if (sink==null){
                errorLocation=10110;
                return false;
            }
            byte[] content=null;
            try{
                // The page text tells the user the config directories are config1 to configN under
                // the install path, with N taken from CONFIG_COUNT.
                content=(
                    "<html>"+"\r\n"
                    +"  <head>"+"\r\n"
                    +"    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"+"\r\n"
                    +"  </head>"+"\r\n"
                    +"  <body>"+"\r\n"
                    +"    <p><h1>你好，浏览器成功发送http请求给qhs。</h1></p>"+"\r\n"
                    +"    <p>"+"\r\n"
                    +"      <samp>"+"\r\n"
                    +"       你可以更改"+installPath+File.separatorChar+"config[1-"+CONFIG_COUNT+"]目录内部的配置文件后再启动qhs。配置文件内部有比较多的注释，你需要耐心仔细阅读。"
                    +"\r\n"+"      </samp>"
                    +"\r\n"+"    </p>"
                    +"\r\n"+"  </body>"
                    +"\r\n"+"</html>"
                    +"\r\n"+"")
                    .getBytes("utf-8");
            }catch (Exception e){
            }
            try{
                if (!sink.write(content,messenger)){
                    errorLocation=10120;
                    return false;
                }
            }finally{
                sink.close();
            }
            return true;
        }
    }

    /**
     * Reads a whole file into memory and turns any failure, such as a missing file, into null.
     */
    public static byte[] readFileBytes(String filePath){
        try{
            return Files.readAllBytes(Paths.get(filePath));
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Finds the XDG user directories file. It follows the XDG convention of using the config home
     * when given and falling back to the .config directory under the home path.
     */
    public static class UserDirsReader implements UserDirsReading{
        public byte[] readUserDirs(String xdgConfigHomePath,String userHomePath){
            String configHome=xdgConfigHomePath;
            // An empty config home counts as unset, so a null or blank value gives, for a home of
            // /home/u, the path /home/u/.config/user-dirs.dirs.
            if (configHome==null || configHome.length()==0){
                configHome=userHomePath+"/.config";
            }
            // Adds a trailing slash only when missing, so "/x/cfg" and "/x/cfg/" both lead to
            // "/x/cfg/user-dirs.dirs".
            if (configHome.charAt(configHome.length()-1)!='/'){
                configHome=configHome+'/';
            }
            return readFileBytes(configHome+"user-dirs.dirs");
        }
    }

    /**
     * Line-oriented parser for the XDG_DESKTOP_DIR entry of a user-dirs file. It expects the form
     * XDG_DESKTOP_DIR="path", with only spaces or tabs allowed around the key, the equals sign and
     * the opening quote.
     */
    public static class DesktopDirParser implements DesktopDirParsing{
        /**
         * Text still to be searched. It is reassigned on each parse call and cut down whenever a
         * candidate line is rejected, so findLineEnd must be called on the current value.
         */
        private String content;
        /**
         * Returns the index of the first CR or LF at or after start, or the text length when the
         * rest has no line break.
         */
        private int findLineEnd(int start){
            int i;
            for (i=start;i<content.length();i++){
                char ch=content.charAt(i);
                if (ch=='\r' || ch=='\n'){
                    return i;
                }
            }
            return i;
        }
        /**
         * Returns an absolute desktop path, with a "$HOME/" prefix expanded from the HOME
         * environment variable, or null for empty input, no valid entry, an empty value or a
         * relative path.
         */
        public String parseDesktopDir(byte[] xdgUserDirectoryBytes){
            if (xdgUserDirectoryBytes==null || xdgUserDirectoryBytes.length==0) return null;
            try{
                // Decoding as UTF-8 follows the XDG file format.
                content=new String(xdgUserDirectoryBytes,"utf-8");
            }catch(Exception e){}
            // Each pass finds the next occurrence of the key. A rejected line drops everything
            // before its line break and restarts the search, so a commented "#
            // XDG_DESKTOP_DIR=..." line is skipped and a later real line is found.
            nextLine:while (true){
                int start=content.indexOf("XDG_DESKTOP_DIR");
                if (start<0) return null;
                // Walks back from the key to the previous line break; any character other than a
                // space or tab there means the key is not at the start of its line, as in
                // "MY_XDG_DESKTOP_DIR" or a comment.
                for (int i=start-1;i>=0;i--){
                    //遇到行尾
                    char ch=content.charAt(i);
                    if (ch=='\r' || ch=='\n'){
                        break;
                    }
                    if (ch==' ' || ch=='\t') continue;
                    int lineEnd=findLineEnd(start);
                    // A rejected candidate on the last line, with no line break after it, ends the
                    // search with null.
                    if (lineEnd>=content.length()) return null;
                    content=content.substring(lineEnd);
                    continue nextLine;
                }
                int i,nextStart;
                // Walks forward from the end of the key to the equals sign. A longer name such as
                // "XDG_DESKTOP_DIRS=" is rejected here because the "S" is neither blank nor "=".
                for (i=start+"XDG_DESKTOP_DIR".length();i<content.length();i++){
                    //XDG_DESKTOP_DIR与等号=之间只允许空白字符
                    char ch=content.charAt(i);
                    if (ch=='='){
                        break;
                    }
                    if (ch==' ' || ch=='\t') continue;
                    int lineEnd=findLineEnd(start);
                    if (lineEnd>=content.length()) return null;
                    content=content.substring(lineEnd);
                    continue nextLine;
                }
                nextStart=i+1;
                // A nextStart past the end means '=' was never found or is the last character.
                if (nextStart>=content.length()) return null;
                // Between "=" and the opening quote only blanks are allowed; an unquoted value
                // like XDG_DESKTOP_DIR=/x makes the line rejected.
                for (i=nextStart;i<content.length();i++){
                    char ch=content.charAt(i);
                    if (ch=='"'){
                        break;
                    }
                    if (ch==' ' || ch=='\t') continue;
                    int lineEnd=findLineEnd(start);
                    if (lineEnd>=content.length()) return null;
                    content=content.substring(lineEnd);
                    continue nextLine;
                }
                nextStart=i+1;
                if (nextStart>=content.length()) return null;
                //读取双引号之后的目录路径
                for (i=nextStart;i<content.length();i++){
                    if (content.charAt(i)=='"'){
                        break;
                    }
                }
                // An empty value between two quotes gives null. When the closing quote is missing,
                // the value runs to the end of the text.
                if (i==nextStart) return null;
                String dir=content.substring(nextStart,i);
                String homePrefix="$HOME/";
                // Only the exact "$HOME/" prefix is expanded. With HOME=/home/u, "$HOME/Desktop"
                // becomes "/home/u/Desktop", keeping the slash from the value.
                if (dir.startsWith(homePrefix)){
                    return System.getenv("HOME")+dir.substring("$HOME".length());
                }
                // Absolute paths are returned unchanged; any other form, such as "Desktop" or
                // "${HOME}/x", falls through to null.
                if (dir.charAt(0)=='/'){
                    return dir;
                }
                return null;
            }
        }
    }

    /**
     * Sets POSIX mode 751: owner read, write and execute, group read and execute, others execute
     * only. Exceptions are swallowed, so the scripts may stay non-executable on file systems
     * without POSIX attributes.
     */
    private static void makeExecutable(String path) {
        try {
            Files.setPosixFilePermissions(Paths.get(path),EnumSet.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE,
                PosixFilePermission.GROUP_READ,PosixFilePermission.GROUP_EXECUTE,
                PosixFilePermission.OTHERS_EXECUTE
            ));
        } catch (Exception e) {
        }
    }

    /**
     * Writes the numbered startup and shutdown bash scripts under the install path and records
     * summary paths such as "<install>/startup[1-8].sh" for the final report. The scripts use LF
     * line endings as bash requires, and each command is one line continued with backslashes and
     * ended by a lone ";".
     */
    public static class ScriptSetWriter implements ScriptSetProvider{
        private final String shebang="#!/bin/bash";
        private final String NEWLINE="\n";
        private final String CHARSET="utf-8";
        private String startScriptPath;
        private String stopScriptPath;
        private String extraScriptPath;
        public ScriptSetWriter(){
            startScriptPath=null;
            stopScriptPath=null;
            extraScriptPath=null;
        }

        /**
         * For each index it writes startupN.sh, which execs the given java with
         * bin/serverStarter.jar and points --Config at configN. It stops at the first open or
         * write failure with code 7010 or 7020, leaving earlier scripts in place.
         */
        private boolean writeStartScripts(Arguments args,FileOpening opener,Messenger messenger){
            clearErrorLocation();
            String classPathRoot=args.installPath+File.separatorChar+"bin";
            String content;
            byte[] contentBytes;
            String path;
            for (int configIndex=1;configIndex<=CONFIG_COUNT;configIndex++){
                // Paths are wrapped in double quotes so install or java paths containing spaces
                // survive word splitting; exec replaces the shell process with java.
                content=
                    shebang+NEWLINE
                    +"exec \""+args.javaProgPath+"\" \\"+NEWLINE
                    +"-classpath \""+classPathRoot+File.separatorChar+"serverStarter.jar"+"\" \\"+NEWLINE
                    +"starter.Starter \\"+NEWLINE
                    +"--ServerRoot=\""+args.installPath+"\" \\"+NEWLINE
                    +"--Config=\""+args.installPath+File.separatorChar+"config"+configIndex+"\" \\"+NEWLINE
                    +"--JavaProgPath=\""+args.javaProgPath+"\" \\"+NEWLINE
                    +";"+NEWLINE
                ;
                path=args.installPath+File.separatorChar+"startup"+configIndex+".sh";
                // Set only on the first pass, so the summary path is recorded even if a later
                // script fails.
                if (startScriptPath==null){
                    startScriptPath=args.installPath+File.separatorChar+"startup"+"[1-"+CONFIG_COUNT+"]"+".sh";
                }
                opener.setErrorMessage(null);
                FileSinking sink=opener.open(path,messenger);
                if (sink==null){
                    errorLocation=7010;
                    return false;
                }
                contentBytes=null;
                try{
                    contentBytes=content.getBytes(CHARSET);
                }catch (Exception e){}
                try{
                    if (!sink.write(contentBytes,messenger)){
                        errorLocation=7020;
                        return false;
                    }
                    // Permissions are changed by path while the stream is still open, before the
                    // finally block closes it.
                    makeExecutable(path);
                }finally{
                    sink.close();
                }
            }
            return true;
        }
        /**
         * For each index it writes shutdownN.sh, which runs tool.Shutdown with qhs.jar and
         * shutdown.jar on the classpath and passes configN/shutdown.xml plus the script's first
         * argument. The open failure code 7010 is shared with the start scripts, and write
         * failures use 7026.
         */
        private boolean writeStopScripts(Arguments args,FileOpening opener,Messenger messenger){
            clearErrorLocation();
            String content;
            byte[] contentBytes;
            String filePath;
            String configPath;
            String bin=args.installPath+File.separatorChar+"bin"+File.separatorChar;
            for (int configIndex=1;configIndex<=CONFIG_COUNT;configIndex++){
                configPath=args.installPath+File.separatorChar+"config"+configIndex+File.separatorChar;
                // The classpath joins the two jars with ":", the Unix path-list separator. The
                // unquoted $1 forwards the caller's first argument to tool.Shutdown.
                content=
                    shebang+NEWLINE
                    +"\""+args.javaProgPath+"\" \\"+NEWLINE
                    +"-classpath \""+bin+"qhs.jar"+"\":\""+bin+"shutdown.jar"+"\" \\"+NEWLINE
                    +"tool.Shutdown \\"+NEWLINE
                    +"\""+configPath+"shutdown.xml"+"\" \\"+NEWLINE
                    +"$1 \\"+NEWLINE
                    +";"+NEWLINE
                ;
                filePath=args.installPath+File.separatorChar+"shutdown"+configIndex+".sh";
                if (stopScriptPath==null){
                    stopScriptPath=args.installPath+File.separatorChar+"shutdown"+"[1-"+CONFIG_COUNT+"]"+".sh";
                }
                opener.setErrorMessage(null);
                FileSinking sink=opener.open(filePath,messenger);
                if (sink==null){
                    errorLocation=7010;
                    return false;
                }
                contentBytes=null;
                try{
                    contentBytes=content.getBytes(CHARSET);
                }catch (Exception e){}
                try{
                    if (!sink.write(contentBytes,messenger)){
                        errorLocation=7026;
                        return false;
                    }
                    makeExecutable(filePath);
                }finally{
                    sink.close();
                }
            }
            return true;
        }
        /**
         * Writes all start scripts before any stop script. The manage opener parameter is accepted
         * to fit the interface but goes unused by this implementation.
         */
        public boolean writeScripts(
            Arguments args,
            FileOpening startScriptOpener,
            FileOpening stopScriptOpener,
            FileOpening manageScriptOpener,
            Messenger messenger
        ){
            if (!writeStartScripts(args,startScriptOpener,messenger)) return false;
            if (!writeStopScripts(args,stopScriptOpener,messenger)) return false;
            return true;
        }
        public String getStartScriptPath(){
            return startScriptPath;
        }
        public String getStopScriptPath(){
            return stopScriptPath;
        }
        public String getExtraScriptPath(){
            return extraScriptPath;
        }
    }

    /**
     * One manifest line: a checksum and a resource path relative to the packaged file tree.
     */
    private static class ResourceEntry{
        public final String checksum;
        public final String filePath;
        public ResourceEntry(String checksum,String filePath){
            this.checksum=checksum;
            this.filePath=filePath;
        }
    }
    public static interface ResourceExtracting{
        public boolean extractResources(String installPath,Messenger messenger) throws Throwable;
    }
    /**
     * Copies packaged files listed in the digests.txt resource into the install directory. One 10
     * KB buffer is shared by reading the manifest and by every file copy, so an instance must not
     * be used by two threads at once.
     */
    public static class ResourceExtractor implements ResourceExtracting{
        private final byte[] buffer;
        public ResourceExtractor(){
            buffer=new byte[10240];
        }
        /**
         * Reads the whole manifest into memory and returns an empty string when the resource is
         * absent.
         */
        private String readDigestsFile() throws Throwable{
            // A relative resource name resolves against the Installer class's package, so this
            // loads inst/digests.txt from the jar or classpath.
            InputStream digestsStream=Installer.class.getResourceAsStream("digests.txt");
            int readSize;
            byte[] totalBytes=new byte[0];
            byte[] tmpTotalBytes;
            if (digestsStream!=null){
                try{
                    // Each read allocates a new array one chunk larger and copies both parts into
                    // it; a 25 KB manifest read in 10 KB chunks grows the array to 10 KB, 20 KB
                    // and then 25 KB.
                    while((readSize=digestsStream.read(buffer))!=-1){
                        tmpTotalBytes=new byte[totalBytes.length+readSize];
                        System.arraycopy(totalBytes,0,tmpTotalBytes,0,totalBytes.length);
                        System.arraycopy(
                            buffer,
                            0,
                            tmpTotalBytes,
                            totalBytes.length,
                            readSize
                        );
                        totalBytes=tmpTotalBytes;
                    }
                }finally{
                    digestsStream.close();
                }
            }
            // Decoding uses the platform default charset, so non-ASCII paths in the manifest
            // depend on the JVM's default encoding.
            return new String(totalBytes);
        }
        /**
         * Copies one resource to installPath plus its path with a leading dot removed, creating
         * parent directories first. The checksum is passed in but plays no part in the copy.
         */
        private void copyResource(
            String installPath,
            Messenger messenger,
            String resDigest,
            String resPath
        ) throws Throwable{
            String subPath;
            // "./bin/qhs.jar" becomes "/bin/qhs.jar", which is joined to the install path and to
            // the "original_files" resource prefix. This assumes the install path has no trailing
            // separator, which Arguments ensures.
            if (resPath.charAt(0)=='.'){
                subPath=resPath.substring(1);
            }else{
                subPath=resPath;
            }
            String filePath=installPath+subPath;
            // Splits on '/' rather than File.separatorChar, matching the manifest's Unix-style
            // paths; the directories are created even if the resource turns out to be missing.
            Files.createDirectories(Paths.get(filePath.substring(0,filePath.lastIndexOf('/'))));
            // Resolves to inst/original_files/<subPath>. A missing resource is skipped silently,
            // with no message and no failure.
            InputStream resourceStream=Installer.class.getResourceAsStream("original_files"+subPath);
            if (resourceStream!=null){
                messenger.print("正在创建"+filePath+"文件...");
                FileOutputStream outputStream=null;
                try{
                    outputStream=new FileOutputStream(filePath);
                    int readSize;
                    while((readSize=resourceStream.read(buffer))!=-1){
                        outputStream.write(buffer,0,readSize);
                    }
                }finally{
                    // Nested finally blocks close the resource stream even if closing the output
                    // stream throws.
                    try{
                        if (outputStream!=null){
                            outputStream.close();
                        }
                    }finally{
                        resourceStream.close();
                    }
                }
            }
        }
        /**
         * Parses the manifest, sorts the entries and copies each resource. It returns false only
         * when the manifest is missing or empty; I/O errors during copying propagate to
         * InstallerRunner as exceptions.
         */
        public boolean extractResources(String installPath,Messenger messenger) throws Throwable{
            clearErrorLocation();
            String digestsText=readDigestsFile();
            if (digestsText.isEmpty()) return false;

            ArrayList<ResourceEntry> resourceEntries=new ArrayList<ResourceEntry>();
            // Lines are split on LF only; a trailing CR from CRLF files is removed by the trim
            // calls below. Blank lines and lines without a space are skipped.
            String[] lines=digestsText.split("\n");
            int resPathIndex=-1;
            for (String line:lines){
                if (line.isEmpty()) continue;
                String[] fields=line.split(" ");
                if (fields.length<2) continue;
                String resChecksum=fields[0].trim();
                // The path column is found once, on the first usable line, as the first non-empty
                // field after the checksum. For sha256sum-style "abc  ./x", splitting on single
                // spaces gives ["abc", "", "./x"], so the index is 2. Every later line must share
                // that spacing, because the index is reused.
                if (resPathIndex<0){
                    for (int i=1;i<fields.length;i++){
                        if (fields[i].isEmpty() || fields[i].startsWith(" ")){
                            continue;
                        }
                        resPathIndex=i;
                        break;
                    }
                }
                // The path field is trimmed, which removes a CR left at the end of a CRLF line.
                String resPath=fields[resPathIndex].trim();
                resourceEntries.add(new ResourceEntry(resChecksum,resPath));
            }

            // Sorting by path with case ignored gives a fixed extraction order whatever the
            // manifest order, so the "creating" messages appear grouped by directory.
            Collections.sort(
                resourceEntries,
                new Comparator<ResourceEntry>(){
                    @Override
                    public int compare(ResourceEntry left,ResourceEntry right){
                        return left.filePath.compareToIgnoreCase(right.filePath);
                    }
                }
            );

            // Copies into an array and empties the list before the copy loop, which then runs over
            // the array.
            ResourceEntry[] sortedResourceEntries=new ResourceEntry[resourceEntries.size()];
            resourceEntries.toArray(sortedResourceEntries);
            resourceEntries.clear();

            // Copying stops at the first exception, leaving the files already written in place.
            for (ResourceEntry entry:sortedResourceEntries){
                copyResource(installPath,messenger,entry.checksum,entry.filePath);
            }

            return true;
        }
    }

    /**
     * Keys for InstallerRunner's parallel key and value arrays. The constructor acts only on the
     * keys it compares against; any other key, such as the STEP_ ones, is passed over.
     */
    public static class StepIds{
        public static final String ARGUMENTS="1";
        public static final String ARGS_VALIDATOR="2";
        public static final String BASE_CONFIG_WRITER="3";
        public static final String SHUTDOWN_CONFIG_WRITER="4";
        public static final String DIRECTORY_CHECKER="5";
        public static final String FILE_OPENER="6";
        public static final String STEP_7="7";
        public static final String SCRIPT_SET_WRITER="8";
        public static final String MESSENGER="9";
        public static final String STEP_10="10";
        public static final String STEP_11="11";
        public static final String RESOURCE_EXTRACTOR="12";
        public static final String INDEX_PAGE_WRITER="13";
    }

    //the key of step is unique
    public static class InstallerRunner{
        /**
         * Each step collaborator is final and fixed at construction, so one runner always uses the
         * same set of implementations.
         */
        private final Arguments args;
        private final ArgsValidating argsValidator;
        private final BaseConfigWriting baseConfigWriter;
        private final ShutdownConfigWriting shutdownConfigWriter;
        private final DirectoryChecking directoryChecker;
        private final FileOpening fileOpener;
        private final ScriptSetProvider scriptSetWriter;
        private final Messenger messenger;
        private final ResourceExtracting resourceExtractor;
        private final IndexPageWriting indexPageWriter;
        /**
         * stepKeys[i] names the role of stepValues[i], and both arrays are read up to the length
         * of stepKeys. A value of the wrong type throws ClassCastException, and a repeated key
         * keeps the last value. Every collaborator except the arguments gets a default, so the
         * ARGUMENTS key must be supplied for run to work.
         */
        public InstallerRunner(String[] stepKeys,Object[] stepValues){
            Arguments argsValue=null;
            ArgsValidating argsValidatorValue=null;
            BaseConfigWriting baseConfigWriterValue=null;
            ShutdownConfigWriting shutdownConfigWriterValue=null;
            DirectoryChecking checkerValue=null;
            FileOpening openerValue=null;
            ScriptSetProvider scriptSetWriterValue=null;
            Messenger messengerValue=null;
            ResourceExtracting resourceExtractorValue=null;
            IndexPageWriting indexPageWriterValue=null;
            String key;
            Object object;
            // Keys are compared with equals, so any String with the same characters as a StepIds
            // constant selects that role.
            for (int i=0;i<stepKeys.length;i++){
                key=stepKeys[i];
                object=stepValues[i];
                if (key.equals(StepIds.ARGUMENTS)){
                    argsValue=(Arguments)object;
                }else if (key.equals(StepIds.ARGS_VALIDATOR)){
                    argsValidatorValue=(ArgsValidating)object;
                }else if (key.equals(StepIds.BASE_CONFIG_WRITER)){
                    baseConfigWriterValue=(BaseConfigWriting)object;
                }else if (key.equals(StepIds.SHUTDOWN_CONFIG_WRITER)){
                    shutdownConfigWriterValue=(ShutdownConfigWriting)object;
                }else if (key.equals(StepIds.DIRECTORY_CHECKER)){
                    checkerValue=(DirectoryChecking)object;
                }else if (key.equals(StepIds.FILE_OPENER)){
                    openerValue=(FileOpening)object;
                }else if (key.equals(StepIds.SCRIPT_SET_WRITER)){
                    scriptSetWriterValue=(ScriptSetProvider)object;
                }else if (key.equals(StepIds.MESSENGER)){
                    messengerValue=(Messenger)object;
                }else if (key.equals(StepIds.RESOURCE_EXTRACTOR)){
                    resourceExtractorValue=(ResourceExtracting)object;
                }else if (key.equals(StepIds.INDEX_PAGE_WRITER)){
                    indexPageWriterValue=(IndexPageWriting)object;
                }
            }
            // Left null when no ARGUMENTS entry was given; the validator reads args.help first and
            // would then fail with a NullPointerException.
            args=argsValue;
            argsValidator=argsValidatorValue!=null ?
                argsValidatorValue :
                new ArgsValidator();
            baseConfigWriter=baseConfigWriterValue!=null ?
                baseConfigWriterValue :
                new BaseConfigWriter();
            shutdownConfigWriter=shutdownConfigWriterValue!=null ?
                shutdownConfigWriterValue :
                new ShutdownConfigWriter();
            directoryChecker=checkerValue!=null ?
                checkerValue :
                new DirectoryChecker();
            fileOpener=openerValue!=null ?
                openerValue :
                new FileOpener();
            scriptSetWriter=scriptSetWriterValue!=null ?
                scriptSetWriterValue :
                new ScriptSetWriter();
            messenger=messengerValue!=null ?
                messengerValue :
                new ConsoleMessenger();
            resourceExtractor=resourceExtractorValue!=null ?
                resourceExtractorValue :
                new ResourceExtractor();
            indexPageWriter=indexPageWriterValue!=null ?
                indexPageWriterValue :
                new IndexPageWriter();
        }

        /**
         * Runs validation, resource extraction, the per-instance config files, the index page and
         * the scripts, in that order, returning false at the first failing step. The isWindows
         * flag is passed only to the validator.
         */
        public boolean run(boolean isWindows){
            clearErrorLocation();
            // Validation creates the install directory through the shared checker, so later steps
            // can write under it.
            if (!argsValidator.validate(isWindows,args,directoryChecker,messenger)){
                errorLocation=9010;
                return false;
            }

            try{
                // The document root is used by both base.xml and the index page, and is created
                // when the index page is written.
                String documentRoot=args.installPath+File.separatorChar+"documentRoot";
                if (!resourceExtractor.extractResources(args.installPath,messenger)){
                    errorLocation=9030;
                    return false;
                }

                String ks=args.installPath+File.separatorChar+"sslFiles"+File.separatorChar+"httpServer.ks";
                String configFilePath;

                // base.xml and shutdown.xml are written after extraction, so they replace any
                // packaged file at the same path; a failure partway leaves earlier instances
                // complete.
                for (int configIndex=1;configIndex<=CONFIG_COUNT;configIndex++){
                    configFilePath=args.installPath+File.separatorChar+"config"+configIndex+File.separatorChar+"base.xml";
                    // Every instance shares the same keystore path and the same fixed plaintext
                    // keystore password literal; only the ports and the log file name differ per
                    // index.
                    if (!baseConfigWriter.writeBaseConfig(configFilePath,fileOpener,documentRoot,ks,"123456",configIndex,messenger)){
                        errorLocation=9040;
                        return false;
                    }
                    configFilePath=args.installPath+File.separatorChar+"config"+configIndex+File.separatorChar+"shutdown.xml";
                    if (!shutdownConfigWriter.writeShutdownConfig(configFilePath,fileOpener,args.installPath,configIndex,messenger)){
                        errorLocation=9045;
                        return false;
                    }
                }

                // Written after all config files, so the config directories it mentions already
                // exist.
                if (!indexPageWriter.writeIndexPage(args.installPath,documentRoot,fileOpener,messenger)){
                    errorLocation=9046;
                    return false;
                }


                // The same opener is passed for all three script roles; scripts come last, after
                // the configs they point at.
                if (!scriptSetWriter.writeScripts(args,fileOpener,fileOpener,fileOpener,messenger)){
                    errorLocation=9060;
                    return false;
                }

                // The summary paths are read from the script writer only after writeScripts
                // succeeded, when both have been set.
                messenger.print("安装成功。");
                messenger.print("");
                messenger.print("启动qhs的脚本："+scriptSetWriter.getStartScriptPath()+"。");
                messenger.print("终止qhs的脚本："+scriptSetWriter.getStopScriptPath()+"，终止qhs运行的初始密码为123abc。");
                messenger.print("\n安装qhs以后，安装目录包含有free-instance-data.txt文件，free-instance-data.txt文件用\r\n"
                    +"于运行免费的qhs实例，免费的qhs实例是有功能限制的，要获得qhs全部功能的用户，必须要购\r\n"
                    +"买qhs实例和时钟锁，购买qhs实例和时钟锁的方法见启动qhs时显示的信息。");
                System.out.println();
                return true;
            }catch (Throwable e){
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Entry point. It refuses to run on Windows, requires exactly two arguments, and runs with
     * default implementations for every step.
     */
    public static void main(String[] args){
        if (IS_WINDOWS){
            System.out.println("错误：本安装包只用于Linux操作系统。");
            return;
        }
        Arguments arguments=new Arguments(args);
        // The argument count is checked before the help flag, so "--Help" alone also prints usage;
        // with two arguments, help applies only when one of them is the bare help option.
        if (args.length!=2 || arguments.help){
            System.out.println("命令格式:java -jar "+PRODUCT_VERSION+"-inst.jar "
                + INST_PATH_OPTION+"=安装目录 "
                + JAVA_PROG_PATH_OPTION+"=可执行程序java的绝对路径"
            );
            return;
        }
        // Only the parsed arguments are supplied, so every other step uses its default
        // implementation.
        InstallerRunner runner=new InstallerRunner(
            new String[]{
                StepIds.ARGUMENTS
            },
            new Object[]{
                arguments
            }
        );
        // The success flag is ignored, so the process exits normally even when installation fails;
        // the outcome appears only in the printed messages.
        runner.run(IS_WINDOWS);
    }
    /**
     * Default Messenger that writes both kinds of message to standard output, marking errors with
     * a leading error label instead of sending them to standard error.
     */
    public static class ConsoleMessenger implements Messenger{
        public ConsoleMessenger(){}
        public void print(String message){
            System.out.println(message);
        }
        public void printError(String errorMessage){
            System.out.println("错误："+errorMessage);
        }
    }
}
