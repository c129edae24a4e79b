// Stand-in for the individual-tax application's calculation service: tax files from the store, each person's tax worked out from the items sent, pushed data and operation resources kept in the store.
package mservice.sitcs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.constants.TaxRateConstants;

/**
 * Reads tax file versions (sitpf_taxfile: boid, bsed, bsled, taxpayertype, taxunit) and tax units (sitbs_taxunit:
 * asynccal); keeps each pushed person as sitcs_calsrcdata (key srctype + srcdatakey) with its items and results,
 * and each operation resource taken by a pre-validation as sitcs_opresource (prevalidatekey, country, taxfile).
 * Tax is withheld cumulatively over the pay year per tax file and tax category: the category's income this time plus
 * that of the file's earlier pushes of the year, less 5000 per month paid, on the annual progressive table, less the
 * tax already withheld. A tax unit with asynccal answers "processing" (100) and works the tax out on a pull.
 * A cancelled push is deleted. Per-person status: 200 calculated, 100 processing, 400 failed, 404 nothing pushed.
 */
public class IndividualTaxCalService {
    private static final String SRC_DATA = "sitcs_calsrcdata";
    private static final String OP_RESOURCE = "sitcs_opresource";
    private static final Object LOCK = new Object();
    private static final BigDecimal MONTH_DEDUCT = new BigDecimal("5000");

    /**
     * For each salary file of data (salaryFile, srcDataKey, taxFiles), the tax file version in force on payDate:
     * {salaryFile, success, boid, taxpayertype, taxunit} (taxpayertype and taxunit as the stored rows).
     */
    public Map<String, Object> matchCalTaxFiles(Map<String, Object> request) {
        Date payDate = toDate(request.get("payDate"));
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> data : dataOf(request)) {
            Map<String, Object> answer = new HashMap<>(8);
            answer.put("salaryFile", toLong(data.get("salaryFile")));
            answer.put("srcDataKey", data.get("srcDataKey"));
            DynamicObject version = null;
            for (Object taxFile : (Collection<?>) data.get("taxFiles")) {
                version = taxFileVersion(toLong(taxFile), payDate);
                if (version != null) {
                    break;
                }
            }
            answer.put("success", version != null);
            if (version != null) {
                answer.put("boid", version.getLong("boid"));
                answer.put("taxpayertype", version.getDynamicObject("taxpayertype"));
                answer.put("taxunit", version.getDynamicObject("taxunit"));
            }
            result.add(answer);
        }
        return response(true, null, result);
    }

    /**
     * Calculates each person of data (srcDataKey, taxFile, taxUnit, items); with validate only checks the person and
     * takes the operation resource of its tax file under operateKey.
     */
    public Map<String, Object> calculate(Map<String, Object> request) {
        boolean validate = Boolean.TRUE.equals(request.get("validate"));
        String operateKey = String.valueOf(request.get("operateKey"));
        String country = String.valueOf(request.get("country"));
        Date payDate = toDate(request.get("payDate"));
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (LOCK) {
            for (Map<String, Object> data : dataOf(request)) {
                String key = String.valueOf(data.get("srcDataKey"));
                long taxFile = toLong(data.get("taxFile"));
                if (taxFileVersion(taxFile, payDate) == null) {
                    result.add(answer(key, 400, "个税档案在发薪日期没有有效的版本。", null));
                    continue;
                }
                DynamicObject holder = resourceHolder(taxFile, operateKey);
                if (holder != null) {
                    result.add(answer(key, 400, "个税档案正被其他操作占用：" + holder.getString("prevalidatekey"), null));
                    continue;
                }
                if (validate) {
                    takeResource(operateKey, country, taxFile, key);
                    result.add(answer(key, 200, null, null));
                    continue;
                }
                DynamicObject srcData = saveSrcData(request, data, payDate);
                DynamicObject taxUnit = new SWCDataServiceHelper("sitbs_taxunit").queryOne(toLong(data.get("taxUnit")));
                if (taxUnit != null && taxUnit.getBoolean("asynccal")) {
                    result.add(answer(key, 100, null, null));
                    continue;
                }
                result.add(calculateSrcData(srcData));
            }
        }
        Map<String, Object> response = response(true, null, result);
        response.put("currency", toLong(request.get("currency")));
        return response;
    }

    /** The result of each pushed person of data (srcDataKey); a person still processing is calculated now. */
    public Map<String, Object> pullCalResult(Map<String, Object> request) {
        String srcType = String.valueOf(request.get("srcType"));
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (LOCK) {
            for (Map<String, Object> data : dataOf(request)) {
                String key = String.valueOf(data.get("srcDataKey"));
                DynamicObject srcData = srcData(srcType, key);
                if (srcData == null) {
                    result.add(answer(key, 404, "没有推送的个税源数据。", null));
                } else if ("2".equals(srcData.getString("calstatus"))) {
                    result.add(answer(key, 400, srcData.getString("message"), null));
                } else if ("1".equals(srcData.getString("calstatus"))) {
                    result.add(answer(key, 200, null, outputItems(srcData)));
                } else {
                    result.add(calculateSrcData(srcData));
                }
            }
        }
        Map<String, Object> response = response(true, null, result);
        response.put("currency", toLong(request.get("currency")));
        return response;
    }

    /** Releases the operation resources taken under preValidateKey (in that country). */
    public Map<String, Object> releaseOpResource(Map<String, Object> request) {
        QFilter filter = new QFilter("prevalidatekey", "=", String.valueOf(request.get("preValidateKey")));
        if (request.get("country") != null) {
            filter.and("country", "=", String.valueOf(request.get("country")));
        }
        int count;
        synchronized (LOCK) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(OP_RESOURCE);
            count = helper.count(new QFilter[]{filter});
            helper.deleteByFilter(new QFilter[]{filter});
        }
        return response(true, null, count);
    }

    /** Cancels the push of each person of data (srcDataKey): deleted, unless another operation holds its tax file. */
    public Map<String, Object> cancelCalculate(Map<String, Object> request) {
        String srcType = String.valueOf(request.get("srcType"));
        String operateKey = String.valueOf(request.get("operateKey"));
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (LOCK) {
            for (Map<String, Object> data : dataOf(request)) {
                String key = String.valueOf(data.get("srcDataKey"));
                DynamicObject srcData = srcData(srcType, key);
                DynamicObject holder = srcData == null ? null : resourceHolder(srcData.getLong("taxfile"), operateKey);
                if (holder != null) {
                    result.add(answer(key, 400, "个税档案正被其他操作占用：" + holder.getString("prevalidatekey"), null));
                    continue;
                }
                if (srcData != null) {
                    new SWCDataServiceHelper(SRC_DATA).delete(new Object[]{srcData.getLong("id")});
                }
                result.add(answer(key, 200, null, null));
            }
        }
        return response(true, null, result);
    }

    /** Sets status on the pushed data of the source keys in data; answers the keys found. */
    public Map<String, Object> updateSrcDataStatus(Map<String, Object> request) {
        List<String> keys = new ArrayList<>();
        for (Object key : (Collection<?>) request.get("data")) {
            keys.add(String.valueOf(key));
        }
        QFilter filter = new QFilter("srctype", "=", String.valueOf(request.get("srcType")));
        filter.and("srcdatakey", "in", keys);
        List<String> updated = new ArrayList<>();
        synchronized (LOCK) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(SRC_DATA);
            for (DynamicObject srcData : helper.query("id,srcdatakey,status", new QFilter[]{filter})) {
                srcData.set("status", String.valueOf(request.get("status")));
                srcData.set("modifytime", new Date());
                helper.updateOne(srcData);
                updated.add(srcData.getString("srcdatakey"));
            }
        }
        return response(true, null, updated);
    }

    /** Stores the person's push, replacing an earlier push of the same source key. */
    private DynamicObject saveSrcData(Map<String, Object> request, Map<String, Object> data, Date payDate) {
        String srcType = String.valueOf(request.get("srcType"));
        String key = String.valueOf(data.get("srcDataKey"));
        DynamicObject srcData = srcData(srcType, key);
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SRC_DATA);
        if (srcData == null) {
            srcData = helper.generateEmptyDynamicObject();
            srcData.set("srctype", srcType);
            srcData.set("srcdatakey", key);
        }
        srcData.set("country", String.valueOf(request.get("country")));
        srcData.set("currency", toLong(request.get("currency")));
        srcData.set("paydate", payDate);
        srcData.set("caltasknumber", request.get("calTaskNumber"));
        srcData.set("caltaskname", request.get("calTaskName"));
        srcData.set("operatekey", String.valueOf(request.get("operateKey")));
        srcData.set("taxfile", toLong(data.get("taxFile")));
        srcData.set("taxunit", toLong(data.get("taxUnit")));
        srcData.set("salaryfilenumber", data.get("salaryFileNumber"));
        srcData.set("personname", data.get("salaryPersonName"));
        srcData.set("calstatus", "0");
        srcData.set("message", null);
        srcData.set("pushtime", new Date());
        DynamicObjectCollection items = new DynamicObjectCollection();
        Object itemList = data.get("items");
        if (itemList instanceof Collection) {
            for (Object each : (Collection<?>) itemList) {
                Map<?, ?> item = (Map<?, ?>) each;
                DynamicObject entry = items.addNew();
                entry.set("taxitem", String.valueOf(item.get("taxItem")));
                entry.set("taxcategory", String.valueOf(item.get("taxCategory")));
                entry.set("datadirect", String.valueOf(item.get("dataDirect")));
                entry.set("itemvalue", item.get("itemValue") == null ? null : String.valueOf(item.get("itemValue")));
            }
        }
        srcData.set("itementry", items);
        srcData.set("resultentry", new DynamicObjectCollection());
        helper.saveOne(srcData);
        return srcData(srcType, key);
    }

    /** Works out and stores the tax of a pushed person; answers 200 with its output items or 400. */
    private Map<String, Object> calculateSrcData(DynamicObject srcData) {
        String key = srcData.getString("srcdatakey");
        Map<String, BigDecimal> incomeMap = new LinkedHashMap<>();
        Set<String> outCategories = new HashSet<>();
        for (DynamicObject item : srcData.getDynamicObjectCollection("itementry")) {
            String category = item.getString("taxcategory");
            if ("2".equals(item.getString("datadirect"))) {
                outCategories.add(category);
                continue;
            }
            BigDecimal value;
            try {
                value = new BigDecimal(item.getString("itemvalue"));
            } catch (RuntimeException e) {
                continue;
            }
            incomeMap.merge(category, value, BigDecimal::add);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(SRC_DATA);
        if (outCategories.isEmpty()) {
            srcData.set("calstatus", "2");
            srcData.set("message", "没有需要计算的个税结果项目。");
            helper.updateOne(srcData);
            return answer(key, 400, srcData.getString("message"), null);
        }
        List<DynamicObject> earlier = earlierSrcData(srcData);
        DynamicObjectCollection results = new DynamicObjectCollection();
        Map<String, BigDecimal> taxMap = new HashMap<>();
        for (String category : outCategories) {
            BigDecimal income = incomeMap.getOrDefault(category, BigDecimal.ZERO);
            BigDecimal cumIncome = income;
            BigDecimal paidTax = BigDecimal.ZERO;
            Set<String> months = new HashSet<>();
            months.add(SWCDateTimeUtils.format(srcData.getDate("paydate"), "yyyy-MM"));
            for (DynamicObject other : earlier) {
                for (DynamicObject result : other.getDynamicObjectCollection("resultentry")) {
                    if (category.equals(result.getString("taxcategory"))) {
                        cumIncome = cumIncome.add(result.getBigDecimal("income"));
                        paidTax = paidTax.add(result.getBigDecimal("taxvalue"));
                        months.add(SWCDateTimeUtils.format(other.getDate("paydate"), "yyyy-MM"));
                    }
                }
            }
            BigDecimal taxable = cumIncome.subtract(MONTH_DEDUCT.multiply(new BigDecimal(months.size()))).max(BigDecimal.ZERO);
            BigDecimal tax = cumulativeTax(taxable).subtract(paidTax).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
            taxMap.put(category, tax);
            DynamicObject result = results.addNew();
            result.set("taxcategory", category);
            result.set("income", income);
            result.set("taxvalue", tax);
        }
        for (DynamicObject item : srcData.getDynamicObjectCollection("itementry")) {
            if ("2".equals(item.getString("datadirect"))) {
                item.set("itemvalue", taxMap.get(item.getString("taxcategory")).toPlainString());
            }
        }
        srcData.set("resultentry", results);
        srcData.set("calstatus", "1");
        srcData.set("caltime", new Date());
        helper.updateOne(srcData);
        return answer(key, 200, null, outputItems(srcData));
    }

    /** The file's other calculated pushes of the same year and country paid before or on the same day. */
    private List<DynamicObject> earlierSrcData(DynamicObject srcData) {
        Date payDate = srcData.getDate("paydate");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(payDate);
        int year = calendar.get(Calendar.YEAR);
        QFilter filter = new QFilter("taxfile", "=", srcData.getLong("taxfile"));
        filter.and("country", "=", srcData.getString("country"));
        filter.and("calstatus", "=", "1");
        filter.and("paydate", "<=", payDate);
        filter.and("id", "!=", srcData.getLong("id"));
        List<DynamicObject> earlier = new ArrayList<>();
        for (DynamicObject other : new SWCDataServiceHelper(SRC_DATA).query("", new QFilter[]{filter})) {
            calendar.setTime(other.getDate("paydate"));
            if (calendar.get(Calendar.YEAR) == year) {
                earlier.add(other);
            }
        }
        return earlier;
    }

    /** The annual table is the one the payroll project keeps (CalUtils.getTaxRateMap); the top band has no limit. */
    private static BigDecimal cumulativeTax(BigDecimal taxable) {
        Map<Integer, Map<String, BigDecimal>> bands = CalUtils.getTaxRateMap();
        for (int band = TaxRateConstants.TAX_BAND_ZERO; band <= TaxRateConstants.TAX_BAND_SEVEN; band++) {
            Map<String, BigDecimal> rate = bands.get(band);
            if (band == TaxRateConstants.TAX_BAND_SEVEN || taxable.compareTo(rate.get("taxBandValue")) <= 0) {
                return taxable.multiply(rate.get("taxRate")).subtract(rate.get("salaryDeduct")).max(BigDecimal.ZERO);
            }
        }
        return BigDecimal.ZERO;
    }

    private static List<Map<String, Object>> outputItems(DynamicObject srcData) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject item : srcData.getDynamicObjectCollection("itementry")) {
            if ("2".equals(item.getString("datadirect"))) {
                Map<String, Object> out = new HashMap<>(4);
                out.put("taxItem", item.getString("taxitem"));
                out.put("taxCategory", item.getString("taxcategory"));
                out.put("itemValue", item.getString("itemvalue"));
                items.add(out);
            }
        }
        return items;
    }

    private static DynamicObject srcData(String srcType, String key) {
        QFilter filter = new QFilter("srctype", "=", srcType);
        filter.and("srcdatakey", "=", key);
        return new SWCDataServiceHelper(SRC_DATA).queryOne("", new QFilter[]{filter});
    }

    /** The version of the tax file (its boid) in force on the date. */
    private static DynamicObject taxFileVersion(long boid, Date date) {
        for (DynamicObject version : new SWCDataServiceHelper("sitpf_taxfile").query("", new QFilter[]{new QFilter("boid", "=", boid)})) {
            Date start = version.getDate("bsed");
            Date end = version.getDate("bsled");
            if ((start == null || !start.after(date)) && (end == null || !end.before(date))) {
                return version;
            }
        }
        return null;
    }

    /** The resource that another operation holds on the tax file, or null. */
    private static DynamicObject resourceHolder(long taxFile, String operateKey) {
        QFilter filter = new QFilter("taxfile", "=", taxFile);
        filter.and("prevalidatekey", "!=", operateKey);
        return new SWCDataServiceHelper(OP_RESOURCE).queryOne("", new QFilter[]{filter});
    }

    private static void takeResource(String operateKey, String country, long taxFile, String key) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(OP_RESOURCE);
        QFilter filter = new QFilter("taxfile", "=", taxFile);
        filter.and("prevalidatekey", "=", operateKey);
        if (helper.count(new QFilter[]{filter}) > 0) {
            return;
        }
        DynamicObject resource = helper.generateEmptyDynamicObject();
        resource.set("prevalidatekey", operateKey);
        resource.set("country", country);
        resource.set("taxfile", taxFile);
        resource.set("srcdatakey", key);
        resource.set("createtime", new Date());
        helper.saveOne(resource);
    }

    private static Map<String, Object> answer(String key, int status, String message, List<Map<String, Object>> items) {
        Map<String, Object> answer = new HashMap<>(8);
        answer.put("dataKey", key);
        answer.put("status", status);
        answer.put("success", status >= 200 && status < 400);
        answer.put("message", message);
        answer.put("items", items);
        return answer;
    }

    private static Map<String, Object> response(boolean success, String message, Object data) {
        Map<String, Object> response = new HashMap<>(8);
        response.put("success", success);
        response.put("message", message);
        response.put("data", data);
        return response;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataOf(Map<String, Object> request) {
        Object data = request.get("data");
        return data == null ? new ArrayList<>() : (List<Map<String, Object>>) data;
    }

    private static long toLong(Object value) {
        BigDecimal number = DynamicObject.toDecimal(value);
        return number == null ? 0L : number.longValue();
    }

    private static Date toDate(Object value) {
        if (value instanceof Date || value == null) {
            return (Date) value;
        }
        try {
            return SWCDateTimeUtils.parseDate(String.valueOf(value), "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException("payDate: " + value, e);
        }
    }
}
