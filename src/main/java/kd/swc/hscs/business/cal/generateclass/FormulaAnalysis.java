/*
 * Builds Java subclasses of FormulaParse at runtime with Javassist, from method source text
 * supplied for functions and formulas. One lazily created ClassPool holds the imports the
 * generated source relies on, and every public entry point shares it. All public methods are
 * static synchronized, so pool setup and class building run one at a time. Formula sets get their
 * function methods first, then one method per formula, then a calculate method that calls them in
 * list order. The class is then either loaded and instantiated or returned as bytecode, and each
 * CtClass is detached from the pool afterwards.
 */
package kd.swc.hscs.business.cal.generateclass;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.FormulaVO;

import org.jetbrains.annotations.NotNull;

public class FormulaAnalysis {
    private static final Log log = LogFactory.getLog(FormulaAnalysis.class);
    /**
     * Generated classes extend this class and fetch it from the pool by this name.
     */
    private static String className = "kd.swc.hscs.business.cal.base.FormulaParse";
    /**
     * Stays null until initPool first runs.
     */
    private static ClassPool pool = null;

    /**
     * Builds the normal calculation instance, named after the base class with the suffix Impl.
     */
    public static synchronized FormulaParse getFormulaExcuteInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception{
        return makeClassAndInstance(formulaInfoList, fcMap, false);
    }

    /**
     * 获取对接项转化算薪表的实例
     */
    public static synchronized FormulaParse makeConvertCalClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception{
        // Differs from the normal path only in the generated class name.
        return makeClassAndInstance(formulaInfoList, fcMap, true);
    }

    /**
     * 方便两处调用创建类
     */
    @NotNull
    private static FormulaParse makeClassAndInstance(List<FormulaVO> formulaInfoList, Map<String, String> fcMap, boolean isConvertCal) throws Exception {
        if (pool == null){
            initPool();
        }
        // Guards against initPool leaving the pool unset.
        if(pool==null){
            throw new KDBizException(ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
                    "swc-hscs-business", new Object[0]));
        }
        CtClass ctClass = null;
        if (isConvertCal){
            ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.ConvertFormulaCalImpl",pool.get(className));
        }else {
            ctClass = pool.makeClass(className + "Impl" , pool.get(className));
        }
        // Functions are added before formulas, so formula bodies compiled after them can call
        // them.
        generateFuncMethods(fcMap,ctClass);
        StringBuffer executeFunBody = new StringBuffer();
        executeFunBody = generateFormulaMethods(formulaInfoList,ctClass,executeFunBody);
        // For example, if only the formulas at index 0 and 2 have code, calculate contains
        // formula0(); and then formula2();.
        String executeFunCode = String.format(Locale.ROOT,"	public void calculate(){\n%s\n}",executeFunBody.toString());
        CtMethod newMehtod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMehtod);

        // 创建instance
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = ctClass.toClass(classLoader,classLoader.getClass().getProtectionDomain());
            return (FormulaParse) clazz.newInstance();
        } catch (VerifyError e) {
            log.error(e);
            throw new Exception(e);
        }finally {
            //  释放字节码文件
            ctClass.detach();
            ctClass.defrost();
        }
    }

    /**
     * Methods are numbered by list position, not by a running count. A formula at index 3 becomes
     * formula3() even if earlier entries were skipped. The caller's buffer is appended to and then
     * returned.
     */
    private static StringBuffer generateFormulaMethods(List<FormulaVO> formulas, CtClass ctClass, StringBuffer executeFunBody) {
        StringBuffer formulaFunCode = null;
        int len = formulas.size();
        for (int index = 0; index < len; index++) {
            FormulaVO formulaInfo = formulas.get(index);
            // Formulas with null or empty code get no method and no call in calculate.
            if (SWCStringUtils.isEmpty(formulaInfo.getExecuteCode())){
                continue;
            }
            log.info("formula name is {},create formula method name is formula{}",formulaInfo.getName(),index);
            formulaFunCode = new StringBuffer();
            formulaFunCode.append(String.format(Locale.ROOT,"	public void formula%s(){\n%s\n}\n",index,formulaInfo.getExecuteCode()));
            executeFunBody.append(String.format(Locale.ROOT,"\n	formula%s();",index));
            try {
                CtMethod newMehtod = CtNewMethod.make(formulaFunCode.toString(), ctClass);
                ctClass.addMethod(newMehtod);
            } catch (Exception ex) {
                log.error("generateFormulaMethods error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("计算公式“{0}”生成失败：{1}。", "FormulaAnalysis_2", "swc-hscs-business", new Object[0]), formulaInfo.getName(), ex.getMessage())));
            }
        }
        return executeFunBody;
    }

    /**
     * Each map value must be the full source of one method, and the key appears only in the error
     * message. A null or empty map adds nothing.
     */
    private static void generateFuncMethods(Map<String, String> fcMap, CtClass ctClass) {
        if(null == fcMap || fcMap.size() == 0){
            return;
        }
        for(Map.Entry<String,String> entry: fcMap.entrySet()){
            try {
                CtMethod m = CtNewMethod.make(entry.getValue(), ctClass);
                ctClass.addMethod(m);
            } catch (Exception ex) {
                log.error("generateFuncMethods error.", ex);
                throw new KDBizException(ex, new ErrorCode("", MessageFormat.format(ResManager.loadKDString("函数“{0}”生成失败：{1}。", "FormulaAnalysis_1", "swc-hscs-business", new Object[0]), entry.getKey(), ex.getMessage())));
            }
        }
    }

    private static synchronized void initPool() {
        if (pool == null){
            // A pool with no parent searches only the paths added below.
            pool = new ClassPool((ClassPool)null);
            pool.appendSystemPath();
            pool.insertClassPath(new ClassClassPath(FormulaParse.class));
            // 导入生成代码所用的包
            pool.importPackage(FormulaParse.class.getPackage().getName());
            pool.importPackage("java.math.BigDecimal");
            pool.importPackage("java.text.SimpleDateFormat");
            pool.importPackage("java.util");
            pool.importPackage("java.lang");
            pool.importPackage("java.util.Date");
            pool.importPackage("java.util.List");
            pool.importPackage("java.util.Calendar");
            pool.importPackage("kd.swc.hscs.business.formula");
            pool.importPackage("kd.swc.hsbp.common.enums.FunctionErrorCodeEnum");
        }
    }

    /**
     * Checks function source by compiling it into a throwaway FuncCheckImpl class and loading it.
     * It returns nothing on success.
     */
    public static synchronized void checkFuncMethod(String funcExp) throws Exception{
        if (pool == null){
            initPool();
        }
       	if(pool==null){
			throw new KDBizException(ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
					"swc-hscs-business", new Object[0]));
		}
        CtClass cc = pool.makeClass("kd.swc.hscs.business.cal.base.FuncCheckImpl",pool.get(className));
        try{
            CtMethod m = CtNewMethod.make(funcExp, cc);
            cc.addMethod(m);
        }catch(Exception ex){
            log.error("addMethod error.",ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3", "swc-hscs-business", new Object[0])));
        }
        // 创建instance
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = cc.toClass(classLoader, classLoader.getClass().getProtectionDomain());
            clazz.newInstance();
        } catch (VerifyError ex) {
            log.error("instance class error.",ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3", "swc-hscs-business", new Object[0])));
        }finally {
            //  释放字节码文件
            cc.detach();
            cc.defrost();
        }
    }
    /**
     * 根据函数文本创建函数实例
     */
    public static synchronized FormulaParse getFuncExcuteInstance(String funcExp) throws Exception{
        // Called without the null check used elsewhere; initPool skips the work itself when the
        // pool already exists.
        initPool();
        if(pool==null){
            throw new RuntimeException(ResManager.loadKDString("ClassPool初始化失败，请与系统管理员联系。", "FormulaAnalysis_0",
					"swc-hscs-business", new Object[0]));
        }
        CtClass cc = pool.makeClass("kd.swc.hscs.business.cal.base.FuncExcuteImpl",pool.get(className));
        // Compile errors here propagate as Javassist throws them, without a localized message.
        CtMethod m = CtNewMethod.make(funcExp, cc);
        cc.addMethod(m);

        // 创建instance
        ClassLoader classLoader = new MyClassLoader(FormulaAnalysis.class.getClassLoader());
        Class clazz = null;
        try {
            clazz = cc.toClass(classLoader,classLoader.getClass().getProtectionDomain());
            return (FormulaParse) clazz.newInstance();
        } catch (VerifyError e) {
            log.error(e);
            throw new Exception(ResManager.loadKDString("函数体不正确，无法实例化。", "FormulaAnalysis_3",
					"swc-hscs-business", new Object[0]), e);
        }finally {
            //  释放字节码文件
            cc.detach();
            cc.defrost();
        }
    }

    /**
     * Performs the same generation as makeClassAndInstance, but returns the class-file bytes of
     * FormulaParseImplDemo without loading or instantiating the class.
     */
    public static synchronized byte[] getCalClassByteArray(List<FormulaVO> formulaInfoList, Map<String, String> fcMap) throws Exception {
        if (pool == null){
            initPool();
        }
        CtClass ctClass = pool.makeClass("kd.swc.hscs.business.cal.base.FormulaParseImplDemo",pool.get(className));
        generateFuncMethods(fcMap,ctClass);
        StringBuffer executeFunBody = new StringBuffer();
        executeFunBody = generateFormulaMethods(formulaInfoList,ctClass,executeFunBody);
        String executeFunCode = String.format(Locale.ROOT,"	public void calculate(){\n%s\n}",executeFunBody.toString());
        CtMethod newMehtod = CtNewMethod.make(executeFunCode, ctClass);
        ctClass.addMethod(newMehtod);

        byte[] calClass = ctClass.toBytecode();
        //  释放字节码文件
        ctClass.detach();
        ctClass.defrost();
        return calClass;
    }
}
