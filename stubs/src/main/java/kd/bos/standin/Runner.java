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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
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
            } catch (KDBizException e) {
                // the platform shows a business exception to the user as an error message
                host.print("error: " + e.getMessage());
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
                if (rest.contains("{")) {
                    host.openWith(w.get(1), JSON.parseObject(rest.substring(rest.indexOf('{'))));
                } else {
                    host.open(w.get(1), w.size() > 2 ? Long.valueOf(w.get(2)) : null);
                }
                break;
            case "openfrom":
                host.openFrom(w.get(1), w.size() > 2 && !"-".equals(w.get(2)) ? Long.valueOf(w.get(2)) : null,
                        params(w.subList(Math.min(3, w.size()), w.size())));
                break;
            case "cache":
                host.view().getPageCache().put(w.get(1), w.size() > 2 ? w.get(2) : null);
                break;
            case "link":
                host.link(w.get(1), w.get(2), Integer.parseInt(w.get(3)));
                break;
            case "list":
                host.list(w.get(1), params(w.subList(2, w.size())));
                break;
            case "edit":
                host.edit(Long.valueOf(w.get(1)));
                break;
            case "title":
                host.title();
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
                java.util.Map<String, String> variables = host.op(w.get(1)).getVariables();
                if (!variables.isEmpty()) {
                    host.print("variables " + w.get(1) + ": " + variables);
                }
                break;
            case "import":
                String rowsText = line.trim().split("\\s+", 4)[3];
                try {
                    host.importRows(w.get(1), w.get(2), rowsText.startsWith("[") ? rowsText
                            : new String(Files.readAllBytes(base.resolve(rowsText)), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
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
                // an array of strings goes back as String[], as a dialog hands it back
                Object data = rest.isEmpty() ? null : JSON.parse(rest);
                boolean texts = data instanceof JSONArray && ((JSONArray) data).stream().allMatch(o -> o instanceof String);
                host.returnData(texts ? ((JSONArray) data).toArray(new String[0]) : records(data, null));
                break;
            case "returnrows":
                host.returnRows();
                break;
            case "close":
                host.close();
                break;
            case "node":
                host.treeClick(w.get(1), w.get(2));
                break;
            case "dblnode":
                host.treeDoubleClick(w.get(1), w.get(2));
                break;
            case "search":
                host.search(w.get(1), w.size() > 2 ? w.get(2) : "");
                break;
            case "viewstate":
                host.viewState(w.get(1), JSON.parse(rest.substring(w.get(1).length()).trim()));
                break;
            case "actions":
                host.actions();
                break;
            case "parent":
                host.parent();
                break;
            case "print":
                host.printValues(w.size() > 1 ? w.get(1) : null, w.size() > 2 ? Arrays.asList(w.get(2).split(",")) : null);
                break;
            case "state":
                host.state(w.get(1), w.size() > 2 ? Integer.parseInt(w.get(2)) : -1);
                break;
            case "store":
                host.storeLines(w.get(1), w.size() > 4 ? new QFilter(w.get(2), w.get(3), w.get(4)) : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd + " (the README lists the commands)");
        }
    }

    /** Custom parameters written as key=value words. */
    private static java.util.Map<String, Object> params(List<String> pairs) {
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        for (String pair : pairs) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return params;
    }

    /**
     * Returned data as a dialog builds it: an object that holds stored records ({"$entity": "...",
     * "id": pk}) as a plain map (LinkedHashMap), an object of plain values as the JSON object it is;
     * a whole number under a key that ends in "id" as a Long, as ids are.
     */
    @SuppressWarnings("unchecked")
    private Object records(Object data, String key) {
        if (data instanceof java.util.Map) {
            java.util.Map<String, Object> map = (java.util.Map<String, Object>) data;
            if (map.containsKey("$entity")) {
                return host.store().load(String.valueOf(map.get("$entity")), map.get("id"));
            }
            java.util.Map<String, Object> plain = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<String, Object> e : map.entrySet()) {
                plain.put(e.getKey(), records(e.getValue(), e.getKey()));
            }
            boolean holdsRecords = plain.values().stream().anyMatch(v -> v instanceof kd.bos.dataentity.entity.DynamicObject);
            return holdsRecords ? plain : new JSONObject(plain);
        }
        if (data instanceof Integer && key != null && key.toLowerCase().endsWith("id")) {
            return ((Integer) data).longValue();
        }
        return data;
    }
}
