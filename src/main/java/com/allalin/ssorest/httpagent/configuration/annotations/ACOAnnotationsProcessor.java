/*
 * Compile-time checks for the configuration annotations, run by javac as an annotation processor.
 * In each round, process makes three independent passes over annotated elements. It gives a
 * mandatory warning when @ParseToInitialize lacks a multivalued @ACOParameter. It warns when an
 * @ACOParameter class cannot be matched to either provider interface. It reports an error when a
 * class has both @GreaterOrEqualToZero and @GreaterThanZero. The provider match is done by
 * isImplementationOf, which tries several type comparisons and then walks the supertypes
 * recursively.
 */
package com.allalin.ssorest.httpagent.configuration.annotations;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;

import java.util.List;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

@SupportedAnnotationTypes(
{
    "com.allalin.ssorest.httpagent.configuration.*"
})
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class ACOAnnotationsProcessor extends AbstractProcessor
{

    // Fully qualified names, turned into type mirrors through the element utilities each time
    // process runs.
    protected final static String ACOPARAMETERPROVIDER_CLASS = "com.allalin.ssorest"
            + ".httpagent.configuration.ACOParameterProvider";
    protected final static String ACOMULTIPARAMETERPROVIDER_CLASS = "com.allalin.ssorest"
            + ".httpagent.configuration.ACOMultiParameterProvider";
    public final static String MUST_BE_MULTIVALUED = "Classes annotated with @ParseToInitialize"
            + " must also be annotated with @ACOParameter with multivalue=true, in ";
    public final static String MUST_IMPLEMENT_PROVIDER = "Classes annotated with @ACOParameter"
            + " must implement ACOParameterProvider or ACOMultiParameterProvider, in ";
    private final static String CANT_HAVE_BOTH_GTZ_GTOETZ = "Class may not be annotated by "
            + "both @GreaterThanZero and @GreaterOrEqualToZero";

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv)
    {
        for (Element elem : roundEnv.getElementsAnnotatedWith(ParseToInitialize.class))
        {
            ACOParameter acoParamAnnotation = elem.getAnnotation(ACOParameter.class);
            // An element with no @ACOParameter at all is reported the same way as one with
            // multiValued set to false.
            if (acoParamAnnotation == null || !acoParamAnnotation.multiValued())
            {
                // Of the three passes, only the ERROR kind at the last one fails the compilation;
                // the two warning kinds let it continue.
                processingEnv.getMessager().printMessage(Diagnostic.Kind.MANDATORY_WARNING,
                        MUST_BE_MULTIVALUED + elem.toString());
            }
        }
        Elements elementUtils = processingEnv.getElementUtils();
        TypeMirror parameterProvider = elementUtils.getTypeElement(ACOPARAMETERPROVIDER_CLASS).asType();
        TypeMirror multiParameterProvider = elementUtils.getTypeElement(ACOMULTIPARAMETERPROVIDER_CLASS)
                .asType();
        Types typeUtils = processingEnv.getTypeUtils();
        for (Element elem : roundEnv.getElementsAnnotatedWith(ACOParameter.class))
        {
            // Only class-kind elements are checked, so @ACOParameter on a method or field is
            // ignored here.
            if (elem.getKind().isClass())
            {
                TypeMirror elemType = elem.asType();
                if (!isImplementationOf(typeUtils, elemType, parameterProvider, multiParameterProvider))
                {
                    processingEnv.getMessager().printMessage(Diagnostic.Kind.WARNING,
                            MUST_IMPLEMENT_PROVIDER + elem.toString());
                }
            }
        }
        for (Element elem : roundEnv.getElementsAnnotatedWith(
                GreaterOrEqualToZero.class))
        {
            if (elem.getKind().isClass())
            {
                GreaterThanZero gtzAnn = elem.getAnnotation(GreaterThanZero.class);
                if (gtzAnn != null)
                {
                    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
                            CANT_HAVE_BOTH_GTZ_GTOETZ + elem.toString());
                }
            }
        }

        // Returning true claims the supported annotations, so later processors are not asked to
        // handle them.
        return true;
    }

    // True if someClass matches any of the interfaces by one of the tests below. Otherwise it
    // recurses into each direct supertype. For example, a class whose only direct supertype is
    // Object gets false, because Object is skipped.
    static boolean isImplementationOf(Types typeUtils, TypeMirror someClass,
            TypeMirror... someInterfaces)
    {
        for (TypeMirror someInterface : someInterfaces)
        {
            if (typeUtils.isAssignable(someClass, someInterface))
            {
                return true;
            }
            if (typeUtils.isSubtype(someClass, someInterface))
            {
                return true;
            }
            if (typeUtils.isSameType(someClass, someInterface))
            {
                return true;
            }
            if (someClass.equals(someInterface))
            {
                return true;
            }
            // Comparing the declared elements also matches parameterized forms, such as a generic
            // provider type against its raw type.
            if (typeUtils.asElement(someClass).equals(typeUtils.asElement(someInterface)))
            {
                return true;
            }
        }

        List<? extends TypeMirror> superTypes = typeUtils.directSupertypes(someClass);
        for (TypeMirror superType : superTypes)
        {
            // Object is skipped because no supertype chain needs to be explored past it, and
            // skipping it also stops the recursion at the root.
            if (!typeUtils.asElement(superType).toString().equals("java.lang.Object"))
            {
                if (isImplementationOf(typeUtils, superType, someInterfaces))
                {
                    return true;
                }
            }

        }

        return false;
    }
}
