CREATE TABLE IF NOT EXISTS session (
    session_id   VARCHAR(128) NOT NULL PRIMARY KEY,
    customer_id  VARCHAR(64)  NOT NULL,
    kf_id        VARCHAR(64)  NOT NULL,
    status       VARCHAR(16)  NOT NULL,
    manual_cs_id VARCHAR(64),
    created_at   DATETIME(6),
    updated_at   DATETIME(6),
    metadata     TEXT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS message (
    msg_id      VARCHAR(128) NOT NULL PRIMARY KEY,
    session_id  VARCHAR(128) NOT NULL,
    sender_type VARCHAR(16)  NOT NULL,
    sender_id   VARCHAR(64),
    content     TEXT,
    msg_type    VARCHAR(16),
    created_at  DATETIME(6),
    raw_data    TEXT,
    INDEX idx_message_session (session_id)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS transfer_log (
    id             BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_id     VARCHAR(128) NOT NULL,
    trigger_reason VARCHAR(255),
    trigger_time   DATETIME(6),
    accepted_time  DATETIME(6),
    accepted_cs_id VARCHAR(64)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS kf_account (
    open_kf_id VARCHAR(64) NOT NULL PRIMARY KEY,
    name       VARCHAR(128)
) DEFAULT CHARSET = utf8mb4;
