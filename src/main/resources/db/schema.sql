-- 法律援助：业务表与所读取的平台表（MariaDB）

CREATE TABLE `user` (
    id VARCHAR(32) PRIMARY KEY,
    username VARCHAR(64),
    loginname VARCHAR(64),
    unitname VARCHAR(128),
    mobile VARCHAR(32),
    sex VARCHAR(8),
    unionid VARCHAR(32)
);

CREATE TABLE sys_user (
    id VARCHAR(32) PRIMARY KEY,
    username VARCHAR(64),
    loginname VARCHAR(64) NOT NULL UNIQUE,
    password VARCHAR(64) NOT NULL
);

CREATE TABLE sys_role (
    id VARCHAR(32) PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    permissions VARCHAR(1024)
);

CREATE TABLE sys_user_role (
    userid VARCHAR(32) NOT NULL,
    roleid VARCHAR(32) NOT NULL
);

CREATE TABLE sys_union (
    id VARCHAR(32) PRIMARY KEY,
    unionname VARCHAR(128),
    unioncode VARCHAR(32)
);

CREATE TABLE audit_state (
    stateId INT PRIMARY KEY,
    stateName VARCHAR(32),
    stateColor VARCHAR(16)
);

CREATE TABLE legal_aid_doctor (
    id VARCHAR(32) PRIMARY KEY,
    userid VARCHAR(32) NOT NULL,
    specialty VARCHAR(255),
    introduce TEXT,
    sex VARCHAR(8),
    jobTitle VARCHAR(64),
    unitName VARCHAR(128),
    avatar VARCHAR(255),
    mobile VARCHAR(32)
);

CREATE TABLE legal_aid_appointment_info (
    id VARCHAR(32) PRIMARY KEY,
    startTime DATETIME NOT NULL,
    endTime DATETIME NOT NULL,
    startTimeTs BIGINT,
    endTimeTs BIGINT,
    doctorUser VARCHAR(32),
    appointmentUser VARCHAR(32),
    appointmentUserNote VARCHAR(500),
    stateId INT
);

CREATE TABLE legal_aid_online_posts (
    id VARCHAR(32) PRIMARY KEY,
    poster VARCHAR(32),
    postingTime DATETIME,
    content TEXT
);

CREATE TABLE legal_aid_online_posts_reply (
    id VARCHAR(32) PRIMARY KEY,
    postId VARCHAR(32) NOT NULL,
    replyContent TEXT,
    replyTime DATETIME,
    replyUser VARCHAR(32)
);

INSERT INTO audit_state VALUES (2300, '已预约', '#67c23a');

INSERT INTO sys_role VALUES
    ('sysadmin', 'sysadmin', '*'),
    ('f07aceb8e7a847339d484b1d09d57388', 'lawyer', NULL),
    ('teacher', 'teacher', 'legalAid.appointmentApply,legalAid.appointment.applyList,legalAid.onlinepost,legalAid.onlinepost.reply');

-- 角色的权限逗号分隔，* 为全部；密码为 SHA-256 十六进制。管理员 admin，初始密码 admin
INSERT INTO sys_user VALUES ('admin', '管理员', 'admin', SHA2('admin', 256));
INSERT INTO sys_user_role VALUES ('admin', 'sysadmin');
