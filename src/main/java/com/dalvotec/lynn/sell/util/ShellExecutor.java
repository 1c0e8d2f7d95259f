/*
 * Runs a shell command in a child sh process, or in su when asRoot is set, and collects its exit
 * code and output. executeCommands writes the command and an exit line to the shell's stdin, reads
 * stdout and then stderr to the end, waits for the exit code and returns a CommandResult. The
 * streams are closed and the process destroyed on every path. Any error is logged and leaves the
 * result at its defaults.
 */
package com.dalvotec.lynn.sell.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 命令执行工具类
 */
public final class ShellExecutor {

    private static String TAG = "CommandExecution";
    //su
    private static String SU_SHELL = "su";
    // sh
    private static String SH_SHELL = "sh";
    private static String EXIT_COMMAND = "exit" + "\n";
    //结尾
    private static String NEWLINE = "\n";

    public static final class CommandResult {

        /**
         * Stays -1, with stdout and stderr null, whenever an exception ends the run before waitFor
         * returns.
         */
        public int exitCode = -1;

        public String stdout;

        public String stderr;

    }

    private static CommandResult executeCommand(String command, boolean asRoot) {
        return executeCommands(new String[]{command}, asRoot);
    }

    private static CommandResult executeCommands(String[] commands, boolean asRoot) {
        Process process = null;
        DataOutputStream outputStream = null;
        BufferedReader stdoutReader = null;
        BufferedReader stderrReader = null;

        CommandResult result = new CommandResult();
        try {
            // If the chosen shell cannot be started, exec throws IOException, which is logged, and
            // the default result comes back.
            process = Runtime.getRuntime().exec(asRoot ? SU_SHELL : SH_SHELL);

            //输入
            outputStream = new DataOutputStream(process.getOutputStream());
            // The loop body runs once and reads only commands[0], so later array entries are not
            // sent; a null first entry sends nothing but exit, and an empty array throws and
            // returns the default result.
            for (int i = 0; i <= 0; i++) {
                String command = commands[0];
                if (command != null) {
                    outputStream.write(command.getBytes());
                    outputStream.writeBytes(NEWLINE);
                    outputStream.flush();
                }
            }

            // Without exit the shell keeps reading stdin, and the reads below never end.
            outputStream.writeBytes(EXIT_COMMAND);
            outputStream.flush();

            // 读取
            StringBuilder stdoutBuilder = new StringBuilder();
            StringBuilder stderrBuilder = new StringBuilder();
            stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line;
            // readLine drops line endings, so output "a\nb" is stored as "ab".
            while ((line = stdoutReader.readLine()) != null) {
                stdoutBuilder.append(line);
            }

            while ((line = stderrReader.readLine()) != null) {
                stderrBuilder.append(line);
            }
            // Waits only after the output is read, so a command that fills its stdout pipe is not
            // left blocked on it; stderr is read after stdout, so a full stderr pipe still blocks.
            result.exitCode = process.waitFor();
            result.stdout = stdoutBuilder.toString();
            result.stderr = stderrBuilder.toString();
            Log.i(TAG, result.exitCode + " | " + result.stdout + " | " + result.stderr);
        } catch (IOException e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                Log.e(TAG, errorMessage);
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                Log.e(TAG, errorMessage);
            } else {
                e.printStackTrace();
            }
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (stdoutReader != null) {
                    stdoutReader.close();
                }
                if (stderrReader != null) {
                    stderrReader.close();
                }
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.e(TAG, errorMessage);
                } else {
                    e.printStackTrace();
                }
            }
            // Destroyed after the streams are closed, which also ends a shell still running after
            // an error.
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

}
