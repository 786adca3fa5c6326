/*
 * Matches a file code against the enabled coding rules for a document type and normalises it to
 * that rule's format. Rules are loaded from mpdm_filecoderule with their segments. The most
 * specific rule that applies to the given entity, repair models and customer is picked. The input
 * is then split into segments, and each segment is checked against its rule segment's kind and
 * maximum length. Valid digit segments are zero-padded, and all segments are joined with the rule
 * separator into the returned FileCodeEntity.
 */
package kd.bd.mpdm.mservice;

import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 文件编码规则服务（mpdm.FileCodeRuleService）：按文件类型、适用实体、维修型号、客户匹配编码规则（mpdm_filecoderule），
 * 校验录入的编码（如 ATA 章节号）并按规则规范编码格式
 */
public class FileCodeRuleServiceImpl {

    /**
     * 校验录入文本是否符合编码规则
     * @param text 录入的编码，段之间可用 - . / 或空格分隔
     * @param mroModels 维修型号id集合，规则指定型号时须包含该型号
     * @param customerId 客户id，规则指定客户时须为该客户
     * @param other 其他维度，当前不参与规则匹配
     * @param docType 文件类型id
     * @param entityNumber 使用编码的实体标识，规则指定实体时须为该实体
     * @return 校验结果：符合时返回按规则分隔符连接、数字段补足位数后的编码；无适用规则时原样（去空格、转大写）通过
     */
    public FileCodeEntity getValidStrByTextInput(String text, Set<String> mroModels, String customerId, Object other,
            Long docType, String entityNumber) {
        // Only enabled rules of the requested document type are considered; the entity, model and
        // customer dimensions are checked per rule in the loop.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("doctype", "=", docType));
        DynamicObject rule = null;
        // Starting at -1 lets a generic rule with score 0 still be chosen when nothing more
        // specific applies.
        int best = -1;
        // 指定型号、客户的规则优先于通用规则
        for (DynamicObject r : BusinessDataServiceHelper.load("mpdm_filecoderule",
                "id,number,entitynumber,mromodel,customer,separator,segments.seglength,segments.segtype", new QFilter[] {filter})) {
            String ruleEntity = r.getString("entitynumber");
            DynamicObject model = r.getDynamicObject("mromodel");
            DynamicObject customer = r.getDynamicObject("customer");
            // && binds tighter than ||, so each clause reads "the rule sets this dimension and the
            // input does not match it". A rule naming a model is skipped whenever mroModels is
            // null. A blank entitynumber or a null model or customer means the rule accepts any
            // value for that dimension.
            if (StringUtils.isNotBlank(ruleEntity) && !ruleEntity.equals(entityNumber)
                    || model != null && (mroModels == null || !mroModels.contains(model.getPkValue().toString()))
                    || customer != null && !customer.getPkValue().toString().equals(customerId)) {
                continue;
            }
            // A model match is worth more than a customer match: model only = 2, customer only =
            // 1, both = 3, neither = 0. Because the comparison is strict, a later rule with the
            // same score never replaces the earlier one.
            int score = (model == null ? 0 : 2) + (customer == null ? 0 : 1);
            if (score > best) {
                best = score;
                rule = r;
            }
        }
        // Null text is treated as an empty code. Upper-casing here is what lets the letter pattern
        // below accept only A-Z.
        String input = text == null ? "" : text.trim().toUpperCase();
        if (rule == null) {
            // With no applicable rule the input passes unchecked, apart from trimming and
            // upper-casing.
            return new FileCodeEntity(true, null, input);
        }
        DynamicObjectCollection segments = rule.getDynamicObjectCollection("segments");
        // Runs of -, ., / or whitespace split segments, e.g. "21-3.5" gives ["21","3","5"]. A
        // leading separator yields an empty first part, which then fails the pattern check.
        String[] parts = input.split("[-./\\s]+");
        String ruleName = rule.getString("number");
        if (parts.length != segments.size()) {
            return new FileCodeEntity(false, String.format(ResManager.loadKDString("不符合编码规则“%1$s”：应为%2$s段，录入了%3$s段。",
                    "FileCodeRuleServiceImpl_0", "bd-mpdm-formplugin", new Object[0]), ruleName, segments.size(), parts.length), null);
        }
        String separator = rule.getString("separator");
        // A null separator joins segments with nothing between them.
        StringJoiner code = new StringJoiner(separator == null ? "" : separator);
        for (int i = 0; i < parts.length; i++) {
            int length = segments.get(i).getInt("seglength");
            // segtype "1" allows digits only; any other value allows upper-case letters and
            // digits.
            boolean digits = "1".equals(segments.get(i).getString("segtype"));
            String part = parts[i];
            // The length check runs before padding, so it bounds what was typed. With seglength 2,
            // "123" is rejected but "5" passes.
            if (!part.matches(digits ? "\\d+" : "[A-Z0-9]+") || part.length() > length) {
                return new FileCodeEntity(false, String.format(ResManager.loadKDString("不符合编码规则“%1$s”：第%2$s段应为不超过%3$s位的%4$s。",
                        "FileCodeRuleServiceImpl_1", "bd-mpdm-formplugin", new Object[0]), ruleName, i + 1, length,
                        digits ? ResManager.loadKDString("数字", "FileCodeRuleServiceImpl_2", "bd-mpdm-formplugin", new Object[0])
                                : ResManager.loadKDString("字母或数字", "FileCodeRuleServiceImpl_3", "bd-mpdm-formplugin", new Object[0])),
                        null);
            }
            // 数字段左补零到规则位数
            while (digits && part.length() < length) {
                // E.g. seglength 3 and part "7" become "007". Letter segments are never padded.
                part = "0" + part;
            }
            code.add(part);
        }
        // Example: separator "-", two digit segments of length 2, input "21 5" → "21-05".
        return new FileCodeEntity(true, null, code.toString());
    }
}
