/*
 * Part of the platform stand-in (the host's part): reads runner scripts, one command a line ('#'
 * starts a comment), carries them out on one host session and prints every line the host logs.
 * Usage: java kd.bos.standin.Runner <script> [more scripts]
 */
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;

public class Runner {
    private final Host host;
    private Path base = Paths.get(".");

    public Runner(Host host) {
        this.host = host;
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: Runner <script> [more scripts]");
            System.exit(2);
        }
        Host host = Host.start();
        host.setEcho(System.out::println);
        Runner runner = new Runner(host);
        for (String script : args) {
            runner.runFile(Paths.get(script));
        }
    }

    public void runFile(Path script) throws IOException {
        base = script.toAbsolutePath().getParent();
        int n = 0;
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            n++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            host.print("> " + text);
            try {
                run(text);
            } catch (RuntimeException e) {
                host.print("exception: " + e);
            }
        }
    }

    /** Splits a command into words; double quotes keep spaces inside a word. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(cur.toString());
                    cur.setLength(0);
                    any = false;
                }
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(cur.toString());
        }
        return words;
    }

    public void run(String line) {
        List<String> w = words(line);
        String cmd = w.get(0);
        String rest = line.trim().substring(cmd.length()).trim();
        switch (cmd) {
            case "data":
                Path file = base.resolve(w.get(1));
                host.data(Files.exists(file) ? file.toString() : w.get(1));
                break;
            case "open":
                host.open(w.get(1), w.size() > 2 ? Long.valueOf(w.get(2)) : null);
                break;
            case "list":
                host.list(w.get(1), w.size() > 2 ? JSON.parseObject(rest.substring(w.get(1).length()).trim()) : null);
                break;
            case "option":
                host.option();
                break;
            case "control":
                host.control(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "set":
                host.set(w.get(1), w.size() > 2 ? w.get(2) : null, w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "addrow":
                host.addRow(w.get(1));
                break;
            case "insertrow":
                host.insertRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "delrow":
                host.delRow(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "row":
                host.row(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "selectrows":
                host.selectRows(w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                break;
            case "click":
                host.click(w.get(1));
                break;
            case "item":
                host.item(w.get(1), w.size() > 2 ? w.get(2) : w.get(1));
                break;
            case "op":
                host.op(w.get(1));
                break;
            case "tab":
                host.tab(w.get(1), w.get(2));
                break;
            case "f7":
                host.f7(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "answer":
                host.answer(MessageBoxResult.valueOf(w.get(1)));
                break;
            case "child":
                host.child();
                break;
            case "returndata":
                host.returnData(rest.isEmpty() ? null : JSON.parse(rest));
                break;
            case "close":
                host.close();
                break;
            case "print":
                host.printValues(w.size() > 1 ? w.get(1) : null, w.size() > 2 ? Arrays.asList(w.get(2).split(",")) : null);
                break;
            case "store":
                host.storeLines(w.get(1), w.size() > 4 ? new QFilter(w.get(2), w.get(3), w.get(4)) : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd + "; commands: "
                        + Arrays.asList("data", "open", "list", "control", "option", "set", "addrow", "insertrow", "delrow", "row",
                                "selectrows", "click", "item", "op", "tab", "f7", "answer", "child", "returndata",
                                "close", "print", "store"));
        }
    }
}
