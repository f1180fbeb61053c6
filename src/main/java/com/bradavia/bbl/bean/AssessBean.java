/*
 * Carries an order's evaluation data: a list of tag templates, each with one describing text, and
 * one courier record with name, phone, branch, grade and a numeric average.
 */
package com.bradavia.bbl.bean;

import java.util.List;

/**
 * The evaluation page of a delivered order: the tags a branch can pick and the courier who
 * delivered it.
 */
public class AssessBean {
    /**
     * The class sets none of its fields and has only getters, so values arrive from outside by
     * direct field filling; anything absent stays null.
     */
    private List<EvaluationTemplateBean> evaluationTemplate;
    private DistributionBean distribution;

    public List<EvaluationTemplateBean> getEvaluationTemplate() {
        return evaluationTemplate;
    }

    public DistributionBean getDistribution() {
        return distribution;
    }

    public static class EvaluationTemplateBean {
        private String template_describe;

        public String getTemplate_describe() {
            return template_describe;
        }
    }

    public static class DistributionBean {
        private String routeSendMan;
        private String realname;
        private String mobile;
        private String branchName;
        private String gradeName;
        private String gradeIcon;
        /**
         * A primitive double, so a missing value reads as 0.0 rather than null.
         */
        private double avgAcc;

        public String getRouteSendMan() {
            return routeSendMan;
        }

        public String getRealname() {
            return realname;
        }

        public String getMobile() {
            return mobile;
        }

        public String getBranchName() {
            return branchName;
        }

        public String getGradeName() {
            return gradeName;
        }

        public String getGradeIcon() {
            return gradeIcon;
        }

        public double getAvgAcc() {
            return avgAcc;
        }
    }
}
